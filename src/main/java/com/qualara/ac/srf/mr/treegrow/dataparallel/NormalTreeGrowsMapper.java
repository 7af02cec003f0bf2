/*
 * Grows every tree of a round by one level over this mapper's share of the data, and evaluates
 * newly finished trees. Nothing runs until the output channel's iterator is first asked for a
 * record. run then reads all cases once and builds one TreeGrowStatistics per model tree plus one
 * evaluation entry, and the iterator hands these out as chunked records. Each leaf to grow is
 * given either split statistics or a case cache before any case is routed. Each case then lands in
 * the entry of the leaf that route finds for it.
 */
package com.qualara.ac.srf.mr.treegrow.dataparallel;

import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.srf.base.CountStatistics;
import com.qualara.ac.srf.base.DataInformation;
import com.qualara.ac.srf.base.MemoryCachedData;
import com.qualara.ac.srf.modelevaluation.Evaluation;
import com.qualara.ac.srf.modelevaluation.MEResult;
import com.qualara.ac.srf.mr.RFMapper;
import com.qualara.ac.srf.settings.SRFSettings;
import com.qualara.ac.srf.tree.RFTree;
import com.qualara.ac.srf.tree.node.RFTreeNode;
import com.qualara.ac.srf.tree.split.SplitVarSelectResult;
import com.qualara.ac.srf.utils.SRFUtility;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.CustomRecordChannel;
import com.qualara.analyticframework.api.pull.KeyedRecord;
import com.qualara.analyticframework.api.pull.KeyedRecordIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.math.statistics.CCBitSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Data-parallel mapper: routes each case of its share of the data down every tree being grown
 * to the leaf it reaches, and adds it (with its bootstrap weight) to that leaf's split statistics
 * on the leaf's drawn predictors, or to the leaf's cached cases when the leaf is small enough
 * (sizeOfDataForInMemoryBuilding) to grow in memory. It also evaluates the finished trees. It
 * emits one {@link TreeGrowStatistics} per tree, keyed by tree, and one with the evaluation.
 */
public class NormalTreeGrowsMapper implements RFMapper {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	private final RecordChannel dataChannel;
	private final NormalTreeGrowSharedData sharedData;
	private final VarList varList;
	private final SRFSettings settings;
	private final DataInformation dataInfo;
	private float progress = 0f;

	public NormalTreeGrowsMapper(Parameters parameters, DataModel dataModel,
			NormalTreeGrowSharedData sharedData, RecordChannel dataChannel,
			List<ReadableContainer> inContainer, ComponentContext context) {
		this.dataChannel = dataChannel;
		this.sharedData = sharedData;
		this.dataInfo = sharedData.getDataInfo();
		this.varList = sharedData.getVarList();
		// The encoders are filled using a throwaway settings object, and settings is then built
		// from the filled varList, so these two steps must stay in this order.
		SRFUtility.fillVarListEncoder(varList, dataInfo, new SRFSettings(parameters, varList));
		this.settings = new SRFSettings(parameters, varList);
	}

	public float getProgress() {
		return progress;
	}

	/**
	 * All cases are read once, and indexes holds each case's global index so that bootstrap counts
	 * can be redrawn per tree; every tree then reuses this same in-memory list.
	 */
	private List<TreeGrowStatistics> run() {
		CountStatistics counts = new CountStatistics();
		List<Long> indexes = new ArrayList<Long>();
		List<double[]> cases = SRFUtility.readCases(dataChannel.getRecordIterator(), varList, settings,
				dataInfo, counts, indexes);
		List<Double> probabilities = SRFUtility.selectionProbabilities(varList, settings, dataInfo);
		List<TreeGrowStatistics> results = new ArrayList<TreeGrowStatistics>();
		// With no model trees, only the evaluation entry is emitted.
		List<RFTree> trees = sharedData.getModelTrees() == null ? Collections.<RFTree> emptyList()
				: sharedData.getModelTrees();
		for (RFTree tree : trees) {
			TreeGrowStatistics stat = new TreeGrowStatistics(tree.id());
			// Every leaf to grow gets an entry, so a leaf no case reaches is stopped, not lost.
			for (RFTreeNode node : tree.getLastGrowLevel()) {
				// Node id 1 always gets split statistics, while any other leaf with at most
				// sizeOfDataForInMemoryBuilding cases gets a case cache instead; with a limit of
				// 500, a leaf of 300 cases is cached and one of 800 gets statistics.
				if (node.getNodeID() > 1 && node.getCaseCount() <= settings.getSizeOfDataForInMemoryBuilding()) {
					stat.getDatas().put(node.getNodeID(), new MemoryCachedData());
				} else {
					// The draw is seeded with the tree's seed plus the node id, values every
					// mapper receives alike, so each mapper passes the same seed for the same leaf
					// and every leaf of a tree gets its own seed.
					List<Integer> drawn = SRFUtility.selectPredictors(settings.isSelectVariablesByWeightedSamplingTag(),
							settings.getInputFieldsIndexes(), settings.getNumberOfVariables(), probabilities,
							tree.getSeed() + node.getNodeID());
					int[] candidates = new int[drawn.size()];
					for (int i = 0; i < candidates.length; i++) {
						candidates[i] = drawn.get(i);
					}
					stat.getStatistics().put(node.getNodeID(), new SplitVarSelectResult(varList, settings, candidates));
				}
			}
			long sample = 0;
			for (int i = 0; i < cases.size(); i++) {
				double[] c = cases.get(i);
				// A case reaching a stopped leaf adds nothing, neither to sample nor to any
				// statistics.
				RFTreeNode node = route(tree.getRoot(), c);
				if (node == null) {
					continue;
				}
				// The weight is the bootstrap count times the case frequency: count 2 at frequency
				// 1.5 gives 3.0. sample sums rounded weights, so count 1 at frequency 0.4 adds 0
				// to sample yet still reaches the leaf with weight 0.4.
				double w = SRFUtility.bootstrapCount(tree.getSeed(), indexes.get(i), settings.getSizeOfSample())
						* SRFUtility.frequency(c, settings);
				sample += Math.round(w);
				MemoryCachedData data = stat.getDatas().get(node.getNodeID());
				// A cached leaf takes every routed case, even at weight 0, whereas statistics only
				// receive positive weights.
				if (data != null) {
					data.add(c, w);
				} else if (w > 0) {
					stat.getStatistics().get(node.getNodeID()).updateRecord(c, w, false);
				}
			}
			// The target distribution is taken over all cases read, not only this tree's bootstrap
			// sample.
			stat.setTargetDist(SRFUtility.targetDistribution(cases, varList, settings));
			stat.setTrainningCaseCount(sample);
			results.add(stat);
		}
		// Tree id -1 marks the evaluation entry, and only this entry carries the read counts.
		TreeGrowStatistics evaluation = new TreeGrowStatistics(-1);
		evaluation.setCountStat(counts);
		// The list starts empty, so the entry still carries a list when no fresh tree is
		// evaluated.
		evaluation.setEvaluationResult(new ArrayList<MEResult>());
		List<RFTree> fresh = sharedData.getFreshEvaluationTrees();
		if (fresh != null && !fresh.isEmpty()) {
			List<RFTree> base = sharedData.getBaseEvaluationTrees() != null ? sharedData.getBaseEvaluationTrees()
					: new ArrayList<RFTree>();
			Evaluation ev = new Evaluation(settings, varList);
			for (int i = 0; i < cases.size(); i++) {
				// Each case is scored by the base and fresh trees, with bit sets telling which
				// trees left it out of their sample.
				ev.update(cases.get(i), base, outOfBag(base, indexes.get(i)), fresh,
						outOfBag(fresh, indexes.get(i)), SRFUtility.frequency(cases.get(i), settings), false);
			}
			evaluation.setEvaluationResult(ev.getEvaluationResultList());
		}
		results.add(evaluation);
		progress = 1f;
		return results;
	}

	/**
	 * @return the growable leaf the case reaches, null when it reaches a stopped leaf
	 */
	private static RFTreeNode route(RFTreeNode node, double[] c) {
		while (!node.isLeaf()) {
			// The case value is cast to int before the split test, so a value of 2.7 is tested as
			// 2.
			node = node.getSplitRule().isLeft((int) c[node.getSplitRule().getVariableIndex()])
					? node.getLeftChild() : node.getRightChild();
		}
		return node.isStop() ? null : node;
	}

	/**
	 * Bit t is set when tree t's bootstrap count for the case is zero, which means the case is out
	 * of that tree's bag.
	 */
	private CCBitSet outOfBag(List<RFTree> trees, long index) {
		CCBitSet bits = new CCBitSet(trees.size());
		for (int t = 0; t < trees.size(); t++) {
			bits.set(t, SRFUtility.bootstrapCount(trees.get(t).getSeed(), index, settings.getSizeOfSample()) == 0);
		}
		return bits;
	}

	public CustomRecordChannel getRecordChannel() {
		return new CustomRecordChannel() {
			public String getName() {
				return "mapResultsChannel";
			}

			public DataModel getDataModel() {
				return new DataModel() {
					{
						this.fields = new Fields(new Field("BID", Measure.TYPELESS, Storage.UNKNOWN, Role.INPUT),
								new Field("BinaryBlock", Measure.TYPELESS, Storage.UNKNOWN, Role.INPUT));
					}
				};
			}

			public KeyedRecordIterator getRecordIterator() {
				return new KeyedRecordIterator() {
					List<KeyedRecord> records = null;

					// run executes on the first hasNext or next and at most once per iterator, and
					// one statistics object may span several records under its key.
					private List<KeyedRecord> records() {
						if (records == null) {
							records = new ArrayList<KeyedRecord>();
							for (TreeGrowStatistics stat : run()) {
								records.addAll(RecordChannelHelper.generateCustomRecordMultiChunks(stat.getKey(), stat));
							}
						}
						return records;
					}

					public boolean hasNext() {
						return !records().isEmpty();
					}

					public float getProgress() {
						return progress;
					}

					public KeyedRecord next() {
						// Records are handed out front first and removed, so hasNext turns false
						// after the last one.
						return records().remove(0);
					}
				};
			}
		};
	}
}
