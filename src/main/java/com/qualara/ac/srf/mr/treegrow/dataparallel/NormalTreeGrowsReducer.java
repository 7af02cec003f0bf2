/*
 * Runs the reduce side of data-parallel tree growing: it reads serialized TreeGrowStatistics
 * records, merges the consecutive ones that share a tree key, grows the matching tree and emits
 * the grown nodes as chunked records. The constructor indexes the trees from the shared job data
 * and precomputes per-input interestingness values and optional selection probabilities. The
 * record iterator returned by getRecordChannel drives the work. It fills a queue of per-tree
 * results through handleResult, splits each result into several KeyedRecords and hands those out
 * one at a time.
 */
package com.qualara.ac.srf.mr.treegrow.dataparallel;

import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.srf.base.CountStatistics;
import com.qualara.ac.srf.base.DataInformation;
import com.qualara.ac.srf.base.MemoryCachedData;
import com.qualara.ac.srf.modelevaluation.MEResult;
import com.qualara.ac.srf.mr.RFReducer;
import com.qualara.ac.srf.settings.SRFSettings;
import com.qualara.ac.srf.tree.InMemoryBuilding;
import com.qualara.ac.srf.tree.RFTree;
import com.qualara.ac.srf.tree.node.RFTreeNode;
import com.qualara.ac.srf.tree.split.SplitVarSelectResult;
import com.qualara.ac.srf.utils.SRFUtility;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.CustomRecordChannel;
import com.qualara.analyticframework.api.pull.KeyedRecord;
import com.qualara.analyticframework.api.pull.KeyedRecordIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NormalTreeGrowsReducer implements RFReducer{

	/**
	 * Trees by id. handleResult finds the tree a statistics record belongs to here, and grows that
	 * instance in place.
	 */
	private Map<Integer, RFTree> trees;

	private DataInformation dataInfo;
	private RecordChannel recordChannel;

	private VarList varList;

	private SRFSettings settings;
	/**
	 * Interestingness of each input field, in the order of settings.getInputFieldsIndexes(). An
	 * entry is null when the data information holds no value for that field name.
	 */
	private List<Double> pValues;

	/**
	 * Upper bound on the number of tree-key changes handled in one upstream read pass, which
	 * limits how many results one next() call can queue.
	 */
	private int transTreeCount = 10;
	/**
	 * Stays null unless weighted variable sampling is enabled. It is passed straight to
	 * InMemoryBuilding.build.
	 */
	private List<Double> probilitys;

	public NormalTreeGrowsReducer(Parameters parameters,NormalTreeGrowSharedData jobShardData,final RecordChannel recordChannel){
		this.recordChannel = recordChannel;
	
		varList = jobShardData.getVarList();
		settings = new SRFSettings(parameters, varList);
		
		trees = new HashMap<Integer, RFTree>();
		List<RFTree> rtrees = jobShardData.getModelTrees();
		for (int i = 0; i < rtrees.size(); i++) {
			trees.put(rtrees.get(i).id(), rtrees.get(i));
		}
		// Base evaluation trees are inserted after the model trees, so a base tree replaces a
		// model tree that has the same id.
		rtrees = jobShardData.getBaseEvaluationTrees();
		if (rtrees != null) {
			for (int i = 0; i < rtrees.size(); i++) {
				trees.put(rtrees.get(i).id(), rtrees.get(i));
			}
		}
		dataInfo = jobShardData.getDataInfo();
		pValues = new ArrayList<Double>();
		Map<String, Double> interes = dataInfo.getInterestness();
		List<Integer> inputs = settings.getInputFieldsIndexes();
		for (int i = 0; i < inputs.size(); i++) {
			pValues.add(interes.get(varList.getVar(inputs.get(i)).getName()));
		}
		
		boolean weightSample = settings.isSelectVariablesByWeightedSamplingTag();
		probilitys = null;
		if (weightSample) {
			probilitys = SRFUtility
					.getSelectionProbabilitiesByInterestingnessIndex(pValues);
		}
		SRFUtility.fillVarListEncoder(varList, dataInfo, settings);
	}

	@Override
	public float getProgress() {
		return 0;
	}

	@Override
	public CustomRecordChannel getRecordChannel() {
		return new CustomRecordChannel() {

			@Override
			public DataModel getDataModel() {
				return new DataModel() {
					{
						this.fields = new Fields(
								new Field("BinaryBlock", Measure.TYPELESS,
										Storage.UNKNOWN, Role.INPUT),
								new Field("BID", Measure.TYPELESS,
										Storage.UNKNOWN, Role.INPUT));
					}

				};
			}

			@Override
			public String getName() {
				return "mapResultsChannel";
			}

			@Override
			public KeyedRecordIterator getRecordIterator() {
				return new KeyedRecordIterator() {

					// treeID stays empty until the first record is read. pstat collects the
					// statistics of the tree currently being merged. result queues finished trees,
					// and cachedRecord holds the remaining chunks of the result being emitted.
					final RecordIterator iter = RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(recordChannel.getRecordIterator());
					String treeID = "";
					TreeGrowStatistics pstat = new TreeGrowStatistics();
					List<NormalTreeGrowReducerResult> result = new ArrayList<>();	
					private List<KeyedRecord> cachedRecord = new ArrayList<KeyedRecord>();
					
					@Override
					public boolean hasNext() {
						// Output remains while any chunks are cached, any upstream records are
						// unread or any finished results are queued.
						return cachedRecord.size() > 0 || iter.hasNext() || result.size() > 0;
					}

					@Override
					public float getProgress() {
						return iter.getProgress();
					}

					@Override
					public KeyedRecord next() {			
						KeyedRecord RES = null;
						NormalTreeGrowReducerResult pResult = null;
						// Cached chunks are returned before any new result is taken, so all chunks
						// of one result come out consecutively.
						if(cachedRecord.size() > 0){
							RES = cachedRecord.remove(0);				
							System.out.println("record count=" + RES.getNumFields());
							return RES;
						}
						
						if(result.size() > 0){							
							pResult = result.remove(0);
						} else if (iter.hasNext()) {
							// for multiple records per tree id
							TreeGrowStatistics stat = pstat;
							int treeCount = 0;
							// Grouping depends on all records of one tree key arriving adjacent.
							// If a key appears again after another key, it produces a separate
							// result.
							while (iter.hasNext()) {								
								Record record = iter.next();
								String key = "";
								TreeGrowStatistics read = null;
								try {
									read = ACSerializationUtils.readObject(
											TreeGrowStatistics.class, record);
									key = read.getKey();
									if (treeID.isEmpty())
										treeID = key;
									// For example, the keys A, A, B give one merged A. On reaching
									// B, A is handled and queued, and B's record becomes the new
									// accumulator.
									if (key.equals(treeID)) {
										// when same tree, merge the
										// results								
										stat.merge(read);
									} else {
										// else handle the finished tree's
										// results
										NormalTreeGrowReducerResult tempResult = new NormalTreeGrowReducerResult();
										handleResult(stat, tempResult);
										result.add(tempResult);
										// respawn the tree growing stats
										pstat = read;
										treeID = key;
										stat = pstat;
										treeCount++;
										
										// The loop stops after transTreeCount key changes. The
										// record that caused the last change is kept in pstat for
										// the next call.
										if (treeCount >= transTreeCount)
											break;
									}
								} catch (Exception e) {
									throw new ACException(ACMessages.SERIALIZATION_ERROR,e);
								}
							}				

							// The tree still being accumulated has no following key to close it.
							// It is therefore flushed only once the upstream iterator is
							// exhausted.
							if (!iter.hasNext() && treeID != "") {
								NormalTreeGrowReducerResult tempResult = new NormalTreeGrowReducerResult();
								handleResult(stat, tempResult);
								result.add(tempResult);
							}							
							if(result.size() > 0){
								pResult = result.remove(0);
							}
						}
						if (pResult == null) {							
							System.out.println("null record");
							return null;
						}

						NormalTreeGrowReducerResult fResult = pResult;
						String key = "1";
						// The result is split into several records under the fixed key "1". The
						// first record is returned now and the rest are cached.
						List<KeyedRecord> res = RecordChannelHelper.generateCustomRecordMultiChunks(key, fResult);
						cachedRecord.addAll(res);
						RES = cachedRecord.remove(0);				
						System.out.println("record count=" + RES.getNumFields());																										
						
						return RES;
					}
				};
			}

		};
	}
	
	/**
	 * Grows one tree from its merged statistics and records the affected nodes in result. It
	 * returns true in both branches.
	 */
	private boolean handleResult(TreeGrowStatistics stat,
			NormalTreeGrowReducerResult result) {
		Map<Integer, SplitVarSelectResult> statistics = stat.getStatistics();
		Map<Integer, MemoryCachedData> datas = stat.getDatas();
		List<MEResult> evResult = stat.getEvaluationResult();
		CountStatistics countStat = stat.getCountStat();
		boolean ret = false;
		RFTree tree = trees.get(stat.getTreeID());
		if (tree != null) {

			result.setTreeID(tree.id());
			// The training case count is set only the first time, and later statistics do not
			// overwrite it.
			if (tree.getTrainningCaseCount() == null)
				tree.setTrainningCaseCount(stat.getTrainningCaseCount());
			if (result.getTotalCase() == 0
					&& tree.getTotalCaseCount() != 0)
				result.setTotalCase(tree.getTotalCaseCount());
			// The last grow level is captured before growNodes, so these are the frontier nodes
			// that the statistics refer to.
			List<RFTreeNode> nodes = tree.getLastGrowLevel();
			// The tree's own target distribution takes precedence. The statistics' distribution is
			// used only when the tree has none.
			tree.growNodes(statistics, settings, varList, tree.getTargetDist() == null ? stat.getTargetDist():tree.getTargetDist());
			if (stat.getTargetDist() != null)
				result.setTargetDist(stat.getTargetDist());
			if (statistics != null) {
				for (int i = 0; i < nodes.size(); i++) {
					RFTreeNode node = nodes.get(i);
					// Only frontier nodes that received split statistics are added to the output.
					if (statistics.get(node.getNodeID()) != null) {
						result.addNode(node.getNodeID(), node);								
					}
				}
			}
		
			// Nodes that come with cached in-memory data are built out completely here, instead of
			// one level per pass. This uses the coordinate-adjusted variable list and settings.
			if (datas != null && datas.size() > 0) {
				Tuple2<VarList, SRFSettings> adjVarLandSetting = MemoryCachedData
						.getCoordianteVarListASetting(
								varList, settings);
				for (int i = 0; i < nodes.size(); i++) {
					RFTreeNode node = nodes.get(i);
					MemoryCachedData data = datas.get(node.getNodeID());
					if (data != null) {
						InMemoryBuilding builder = new InMemoryBuilding(
								adjVarLandSetting.second,
								adjVarLandSetting.first,tree.getTargetDist() == null ? stat.getTargetDist():tree.getTargetDist(), tree.getSeed());
						builder.build(node, data.iterater(),data.validIterater(), probilitys);
						// The node was built against the adjusted variable list, so it is mapped
						// back to the raw variables before it is emitted.
						builder.adjustToRawVariables(node,
								varList);	
						result.addNode(node.getNodeID(), node);															
					}
				}
			}
			ret = true;

		} else {
			// Statistics whose id matches no known tree carry only evaluation results. They are
			// marked with tree id -1000 so the receiver can tell them apart.
			result.setTreeID(-1000);
			result.setEvaluationResult(evResult);
			ret = true;
		}

		result.setCountStat(countStat);
		return ret;
	}

}
