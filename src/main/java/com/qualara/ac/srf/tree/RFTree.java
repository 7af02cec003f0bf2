package com.qualara.ac.srf.tree;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.srf.base.TargetCategoricalDistribute;
import com.qualara.ac.srf.rule.StopRule;
import com.qualara.ac.srf.settings.SRFSettings;
import com.qualara.ac.srf.tree.node.RFTreeNode;
import com.qualara.ac.srf.tree.split.ClsSplitStatistics;
import com.qualara.ac.srf.tree.split.RegSplitStatistics;
import com.qualara.ac.srf.tree.split.SplitRule;
import com.qualara.ac.srf.tree.split.SplitStatistics;
import com.qualara.ac.srf.tree.split.SplitVarSelectResult;
import com.qualara.ac.srf.utils.SRFUtility;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One tree of a random forest: its id, the seed of its bootstrap sample and predictor draws, its
 * root, and the target distribution and case counts of its data.
 */
public class RFTree implements ACSerializable {
	public String copyright() {
		return "Copyright Example Ltd. 2011";
	}

	private int id;
	private long seed;
	private RFTreeNode root;
	private TargetCategoricalDistribute targetDist;
	private Long trainningCaseCount;
	private long totalCaseCount;

	public RFTree() {
	}

	public RFTree(int id, long seed, RFTreeNode root) {
		this.id = id;
		this.seed = seed;
		this.root = root;
	}

	public int id() {
		return id;
	}

	public long getSeed() {
		return seed;
	}

	public RFTreeNode getRoot() {
		return root;
	}

	public TargetCategoricalDistribute getTargetDist() {
		return targetDist;
	}

	public void setTargetDist(TargetCategoricalDistribute targetDist) {
		this.targetDist = targetDist;
	}

	/**
	 * @return the weight of the tree's bootstrap sample, null until it is known
	 */
	public Long getTrainningCaseCount() {
		return trainningCaseCount;
	}

	public void setTrainningCaseCount(Long trainningCaseCount) {
		this.trainningCaseCount = trainningCaseCount;
	}

	public long getTotalCaseCount() {
		return totalCaseCount;
	}

	public void setTotalCaseCount(long totalCaseCount) {
		this.totalCaseCount = totalCaseCount;
	}

	/**
	 * @return the leaves still to be grown
	 */
	public List<RFTreeNode> getLastGrowLevel() {
		return StopRule.growableLeaves(root);
	}

	/**
	 * Grows each leaf of the last level that has statistics by one level: splits it by its best
	 * split unless a stop rule holds, else makes it a stopped leaf with its prediction.
	 */
	public void growNodes(Map<Integer, SplitVarSelectResult> statistics, SRFSettings settings,
			VarList varList, TargetCategoricalDistribute targetDist) {
		if (statistics == null) {
			return;
		}
		boolean categorical = varList.getVar(settings.getTargetFieldIndex()).isCategorical();
		StopRule stopRule = new StopRule();
		for (RFTreeNode node : getLastGrowLevel()) {
			SplitVarSelectResult result = statistics.get(node.getNodeID());
			if (result == null) {
				continue;
			}
			result.updateFinish(settings, varList, targetDist);
			SplitRule rule = result.getBestSplit();
			if (rule != null && !stopRule.acceptStop(node, rule, settings)) {
				node.setSplitRule(rule);
				node.setCaseCount(rule.getLeftCaseCount() + rule.getRightCaseCount());
				node.setLeftChild(child(node, node.getNodeID() * 2, rule.getLeftCaseCount()));
				node.setRightChild(child(node, node.getNodeID() * 2 + 1, rule.getRightCaseCount()));
			} else {
				node.setStop(true);
			}
			setScore(node, result.getBestStatistics(), categorical, settings, targetDist);
		}
	}

	private RFTreeNode child(RFTreeNode parent, int nodeID, long caseCount) {
		RFTreeNode c = new RFTreeNode();
		c.setParent(parent);
		c.setNodeID(nodeID);
		c.setTreeID(id);
		c.setCaseCount(caseCount);
		return c;
	}

	/**
	 * Sets the prediction of a stopped leaf (and of every node when predictor contributions are
	 * asked for): the cost- and prior-adjusted majority category, or the mean target.
	 */
	static void setScore(RFTreeNode node, SplitStatistics statistics, boolean categorical,
			SRFSettings settings, TargetCategoricalDistribute targetDist) {
		double score = Double.NaN;
		if (statistics != null && (node.isStop() || settings.isPredictionContribution())) {
			if (categorical) {
				ClsSplitStatistics cls = (ClsSplitStatistics) statistics;
				long[] freq = cls.getTargetCatFrequency();
				Map<Double, Long> counts = new HashMap<Double, Long>();
				for (int n = 0; n < freq.length; n++) {
					counts.put((double) n, freq[n]);
				}
				node.setTargetCatCounts(counts);
				score = SRFUtility.computeClsScore(cls, targetDist, settings.getPrior(),
						settings.getMissingClassifingCost(), freq);
			} else {
				score = ((RegSplitStatistics) statistics).getTotalAvgY();
			}
		}
		node.setScore(score);
	}

	public void writeObject(DataOutput out) throws IOException {
		out.writeInt(id);
		out.writeLong(seed);
		ACSerializationUtils.writeObject(RFTreeNode.class, root, out);
		ACSerializationUtils.writeObject(TargetCategoricalDistribute.class, targetDist, out);
		out.writeBoolean(trainningCaseCount != null);
		if (trainningCaseCount != null) {
			out.writeLong(trainningCaseCount);
		}
		out.writeLong(totalCaseCount);
	}

	public Object readObject(DataInput in) throws IOException {
		id = in.readInt();
		seed = in.readLong();
		root = ACSerializationUtils.readObject(RFTreeNode.class, in);
		targetDist = ACSerializationUtils.readObject(TargetCategoricalDistribute.class, in);
		trainningCaseCount = in.readBoolean() ? in.readLong() : null;
		totalCaseCount = in.readLong();
		return this;
	}
}
