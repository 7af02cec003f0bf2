package com.qualara.ac.tree.chaid.tree;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.tree.chaid.parameter.Settings;
import com.qualara.ac.tree.chaid.statistics.NodeStatistics;
import com.qualara.ac.tree.chaid.statistics.NodeStatisticsCatTarget;
import com.qualara.ac.tree.i18n.Messages;
import com.qualara.datamodel.dataSummaries.FieldSummaries;
import com.qualara.datamodel.dataSummaries.FieldSummary;
import com.qualara.utilities.functional.Tuple2;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Chaid tree. This class provides base functions to build the tree. It will keep the
 * root, not terminal leaves and do some limit check. Tree will stop growing if exceed the
 * limit.
 * <ul>
 * <li>Max depth</li>
 * <li>Max number of nodes</li>
 * </ul>
 */
public class ChaidTree implements ACSerializable {
	public String copyright() { return "Copyright Sample Analytics Ltd. 2011"; }

	/** serial version UID */
	private static final long serialVersionUID = 7869463622204131551L;

	/** logger */
	private static final Logger log = Logger.getLogger(ChaidTree.class);

	/** variable list */
	private VarList varList = null;

	/** settings */
	private Settings setting = null;

	/** field summary */
	private FieldSummaries fieldSummaries = null;

	/** target is categorical or continuous */
	private boolean isContinuousTarget = false;

	/** Tree depth. Increase one by each level. Root node is at level 0. */
	private int treeDepth = -1;

	/** Number of nodes in the tree */
	private int nodeCount = -1;

	/** Predictors in the model */
	private TreeSet<Integer> miningField = new TreeSet<Integer>();

	/** Node ID generator */
	private NodeIDGenerator nodeIDGenerator = null;

	/** Tree root node */
	private Node rootNode = null;

	/** List of non-terminal leaves */
	private List<Node> nonTerminalLeafNode = new ArrayList<Node>();

	/** tree overall risk estimation */
	private double riskEstimation = 0.0;

	/** Number of categories for target variable */
	private int targetNumberOfCategories = -1;

	/** Classification table, used for categorical target only */
	private long[][] classificationTable = null;

	/**
	 * get non-terminal leaves
	 * @return non-terminal leaves
	 */
	public List<Node> getNonTerminalLeafNode() {
		return this.nonTerminalLeafNode;
	}

	/**
	 * Creates an empty tree, NULL root node. This constructor is used in serialized
	 * ChaidTree
	 */
	public ChaidTree() {
	}

	/**
	 * Construct a chaid tree without root node. Root node will be created by
	 * {@link #createRoot()}.
	 * @param setting
	 * @param varList
	 * @param fieldSummaries
	 */
	public ChaidTree(final Settings setting, final VarList varList,
					final FieldSummaries fieldSummaries) {
		this.setting = setting;
		this.varList = varList;
		this.fieldSummaries = fieldSummaries;

		// The target's type and category count are fixed at construction; later methods branch on
		// them.
		this.isContinuousTarget = varList.getTarget().isContinuous();
		this.targetNumberOfCategories = varList.getTarget().getEncoder().getNumOfCategories();
	}

	/**
	 * @return the rootNode
	 */
	public Node getRootNode() {
		return this.rootNode;
	}

	/**
	 * Create a root node
	 */
	public void createRoot() {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("createRoot()");
		}

		if (varList.getTarget().getSummary() == null) {
			throw new ACException(Messages.NO_FIELD_SUMMARY_TARGET);
		}

		final long countOfValidCases = (long) this.varList.getTarget().getSummary()
						.getValidCount();
		// Zero valid cases is always rejected. The minimum parent size applies only when the node
		// size requirement is absolute.
		if (countOfValidCases == 0
						|| (this.setting.isNodeSizeRequirementAbsolute() && countOfValidCases < this.setting
										.getMinParentCasesABS())) {
			throw new ACException(Messages.NO_ENOUGH_VALID_RECORD);
		}

		// valid continuous target variance > 0.0, will be checked later for continuous
		// target problem
		double targetVariance = 0.0;
		boolean gotTargetStats = false;

		// target statistics, variance for continuous problem only
		final String targetName = this.varList.getTarget().getName();
		// A null fieldSummaries, or one without the target's name, ends in
		// NO_FIELD_SUMMARY_TARGET. Variance is read only for a continuous target.
		if (this.fieldSummaries != null) {
			final Iterator<FieldSummary> it = this.fieldSummaries.iterator();
			while (it.hasNext()) {
				final FieldSummary f = it.next();
				if (f.getFieldName().equals(targetName)) {
					if (this.isContinuousTarget) {
						targetVariance = f.getContinuousStatisticsExt().getVariance();
					}
					gotTargetStats = true;
					break;
				}
			}
		}
		if (!gotTargetStats) {
			throw new ACException(Messages.NO_FIELD_SUMMARY_TARGET);
		}

		// A continuous target with exactly zero variance cannot be split and is rejected as
		// constant.
		if (this.isContinuousTarget && targetVariance == 0.0) {
			throw new ACException(ACMessages.METADATA_TARGET_CONSTANT,
							this.varList.getTarget().getName());
		}

		// A new generator is created here, so the root takes its first id.
		this.nodeIDGenerator = new NodeIDGenerator();

		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("create_root_node");
		}
		this.rootNode = new Node(this.varList, this.setting, countOfValidCases,
						this.nodeIDGenerator.next());
		// The root starts as the only non-terminal leaf, at depth 0, with a node count of 1.
		this.nonTerminalLeafNode.add(this.rootNode);
		this.treeDepth = 0;
		this.nodeCount = 1;

		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("createRoot() end");
		}
	}

	/**
	 * Only depth and the root subtree are written. Node count, settings, mining fields and risk
	 * keep their defaults after readObject.
	 */
	public void writeObject(final DataOutput dataOutput) throws IOException {
		dataOutput.writeInt(this.treeDepth);

		ACSerializationUtils.writeObject(Node.class, this.rootNode, dataOutput);
	}

	@Override
	public Object readObject(final DataInput dataInput) throws IOException {
		this.treeDepth = dataInput.readInt();

		this.rootNode = ACSerializationUtils.readObject(Node.class, dataInput);

		this.nonTerminalLeafNode = new ArrayList<Node>();
		// The non-terminal leaf list is rebuilt from the tree rather than stored.
		this.updateNonTerminalLeafNodeList(this.rootNode);

		return this;
	}

	/**
	 * Update non-terminal leaves list by scanning the tree in dfs order.
	 * @param node
	 */
	private void updateNonTerminalLeafNodeList(final Node node) {
		// Only leaves flagged non-terminal are collected, in depth-first order; internal nodes are
		// only descended.
		if (node.isLeaf) {
			if (node.isNonTerminalLeaf) {
				this.nonTerminalLeafNode.add(node);
			}
		} else {
			for (final Node n : node.getDirectChild()) {
				this.updateNonTerminalLeafNodeList(n);
			}
		}
	}

	/**
	 * Get current tree depth.
	 * @return
	 */
	public int getTreeDepth() {
		return this.treeDepth;
	}

	/**
	 * Get number of nodes
	 * @return number of nodes
	 */
	public int getNodeCount() {
		return this.nodeCount;
	}

	/**
	 * Get number of active keys: number of input predictors times number of
	 * non-terminal leaves.
	 * @return number of active keys
	 */
	public int getActiveKeyCount() {
		return this.setting.getInputIndexList().size() * this.nonTerminalLeafNode.size();
	}

	/**
	 * Get indexes of predictors used in splits.
	 * @return the miningField
	 */
	public Set<Integer> getMiningField() {
		return this.miningField;
	}

	/**
	 * Main operation to grow tree. Do operations as following:
	 * <ul>
	 * <li>1. Add new children to non-terminal leaves with selected split variable.</li>
	 * <li>2. Track how many new leaves are created</li>
	 * <li>3. Check tree limit.</li>
	 * <li>4.1. Child node exceed tree limit: clear the split result.</li>
	 * <li>4.2. Child node within tree limit: replace non-terminal leaves by new children.</li>
	 * </ul>
	 * @param globalBestSplitVariable splitVariable of all non-terminal leaves
	 * @return
	 */
	public boolean growOneLevel(final Map<Integer, Predictor> globalBestSplitVariable) {
		boolean stop = false;

		int newSplitedNodeCount = 0;
		final List<Node> newSplitNonTerminalLeafNode = new ArrayList<Node>();
		// Split variables are looked up by node id, so the map must be keyed by the ids of the
		// current non-terminal leaves.
		for (final Node node : this.nonTerminalLeafNode) {
			final int nodeID = node.getId();
			final Predictor splitVariable = globalBestSplitVariable.get(nodeID);

			final List<Node> newChildNode = node.split(splitVariable, this.nodeIDGenerator);

			/*
			 * Keep track of non-terminal leaves
			 */
			for (final Node child : newChildNode) {
				if (child.isNonTerminalLeaf) {
					newSplitNonTerminalLeafNode.add(child);
				}
			}
			newSplitedNodeCount += newChildNode.size();
		}

		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug(newSplitedNodeCount + " new_splited_nodes");
		}

		/*
		 * Check tree limit. Roll back change
		 */
		if (newSplitedNodeCount + this.nodeCount > this.setting.getMaxNodeNumber()) {
			for (final Node node : this.nonTerminalLeafNode) {
				node.removeAllChildren();
			}

			/*
			 * No first level split, exception.
			 */
			if (this.treeDepth == 0) {
				throw new ACException(Messages.FIRST_SPLIT_TOO_MANY_NODES);
			}

			stop = true;
		} else {
			// Terminal children drop out of the working list here; only non-terminal children are
			// split next level.
			this.nonTerminalLeafNode = newSplitNonTerminalLeafNode;
			this.treeDepth += 1;
			this.nodeCount += newSplitedNodeCount;
			// Every predictor in the map is recorded, one per split leaf.
			for (final Predictor p : globalBestSplitVariable.values()) {
				this.miningField.add(p.getKey().getPredictorIndex());
			}
		}

		return stop;
	}

	/**
	 * 确认现阶段是否需要停止树的生长. 如果无法在叶子节点进行分裂或树生长达到预定的深度
	 * @return <code>true</code>: 停止; <code>false</code>: 不停止
	 */
	public boolean checkStoppingRule() {
		boolean stop = false;

		// Depth grows by exactly one per level, so equality is enough to stop at the maximum.
		if (this.treeDepth == this.setting.getMaxTreeDepth()) {
			stop = true;
		}

		if (this.nonTerminalLeafNode.isEmpty()) {
			stop = true;
		}

		return stop;
	}

	/**
	 * Get model risk estimation.
	 * @return model risk.
	 */
	public double getTreeRiskEstimation() {
		return this.riskEstimation;
	}

	/**
	 * Gets classification table.
	 * @return classification table.
	 */
	public long[][] getClassificationTable() {
		// clone copies only the outer array; the rows stay shared with this tree.
		return (this.classificationTable != null) ? this.classificationTable.clone() : null;
	}

	/**
	 * Compute the tree risk estimation and, for categorical target, the classification
	 * table.
	 */
	public void computeRiskEstimationModelExplanation() {
		if (this.isContinuousTarget == false) {
			// A fresh table is made on each call so repeated calls do not add counts twice. Rows
			// are the assigned category and columns the observed category.
			this.classificationTable = new long[this.targetNumberOfCategories][this.targetNumberOfCategories];
		}

		final Tuple2<Double, Double> r = this
						.computeRiskEstimationModelExplanation(this.rootNode);
		// Risk is the NF-weighted mean of leaf risks. For example, leaves with NF 30 at 0.2 and NF
		// 10 at 0.6 give (6+6)/40 = 0.3. A total NF of zero gives NaN.
		this.riskEstimation = r._1() / r._2();
	}

	/**
	 * Traverse the subtree of this node and accumulate risk and case count of its leaves.
	 * _1 is accumulated risk that this subtree stored. _2 is accumulated nf, total case
	 * count of all leaves.
	 * @param node parent node
	 * @return risk and total case count of all leaves
	 */
	private Tuple2<Double, Double> computeRiskEstimationModelExplanation(final Node node) {
		double t1 = 0.0;
		double t2 = 0.0;
		if (node.isLeaf()) {
			// Leaf risk must be computed before getRiskEstimation is read.
			node.computeRiskEstimation();

			final NodeStatistics nodeStats = node.getStatistics();
			t2 = nodeStats.getNF();
			t1 = t2 * nodeStats.getRiskEstimation();

			if (this.isContinuousTarget == false) {
				// The assignment of a categorical leaf is the predicted category index, and it
				// picks the table row.
				final int assignment = (int) nodeStats.getAssignment();
				final double[] cf = ((NodeStatisticsCatTarget) nodeStats).getCellFrequency();
				for (int i = 0; i < this.targetNumberOfCategories; i++) {
					// A compound assignment of a double into a long truncates any fractional cell
					// frequency.
					this.classificationTable[assignment][i] += cf[i];
				}
			}
		} else {
			Tuple2<Double, Double> r = null;
			for (final Node c : node.getDirectChild()) {
				r = this.computeRiskEstimationModelExplanation(c);
				t1 += r._1();
				t2 += r._2();
			}
		}

		return new Tuple2<Double, Double>(t1, t2);
	}
}
