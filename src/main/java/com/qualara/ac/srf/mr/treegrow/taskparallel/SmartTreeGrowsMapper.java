/*
 * Grows whole trees on one mapper and evaluates finished ones. Nothing happens until the output
 * iterator's next is called. run then reads every case once, and for each tree of the instruction
 * it gathers all cases with their bootstrap weights into a MemoryCachedData and builds the tree
 * from it. Afterwards it scores the newly finished trees together with those already in the model.
 * The single output record holds the grown trees, the evaluations and the read counts.
 */
package com.qualara.ac.srf.mr.treegrow.taskparallel;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.srf.base.CountStatistics;
import com.qualara.ac.srf.base.DataInformation;
import com.qualara.ac.srf.base.MemoryCachedData;
import com.qualara.ac.srf.base.TargetCategoricalDistribute;
import com.qualara.ac.srf.modelevaluation.Evaluation;
import com.qualara.ac.srf.modelevaluation.MEResult;
import com.qualara.ac.srf.mr.RFMapper;
import com.qualara.ac.srf.settings.SRFSettings;
import com.qualara.ac.srf.tree.InMemoryBuilding;
import com.qualara.ac.srf.tree.RFTree;
import com.qualara.ac.srf.utils.SRFUtility;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.CustomRecordChannel;
import com.qualara.analyticframework.api.pull.KeyedRecord;
import com.qualara.analyticframework.api.pull.KeyedRecordIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Fields;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.math.statistics.CCBitSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Task-parallel mapper: reads all the data, grows each tree of its instruction whole in memory
 * on the tree's bootstrap sample (Poisson counts of sizeOfSample per case, drawn from the tree's
 * seed), and evaluates the trees of the model and the newly finished ones on their out-of-bag
 * cases. Its one output record holds a {@link SmartTreeGrowMapperResult}.
 */
public class SmartTreeGrowsMapper implements RFMapper {
	public String copyright() {
		return "Copyright Example Vendor 2011";
	}

	private final RecordChannel dataChannel;
	private final VarList varList;
	private final SRFSettings settings;
	private final DataInformation dataInfo;
	private final SmartTreeGrowInstruction instruction;
	private float progress = 0f;

	public SmartTreeGrowsMapper(Parameters parameters, RecordChannel dataChannel, DataModel dataModel,
			ComponentContext context, List<ReadableContainer> inContainer,
			SmartTreeGrowSharedData sharedData, SmartTreeGrowInstruction instruction) {
		this.dataChannel = dataChannel;
		this.instruction = instruction;
		this.dataInfo = sharedData.getDataInfo();
		// Here the variable list is built from the data model and parameters, unlike the
		// data-parallel mapper, which takes it from shared data.
		this.varList = VarListHelper.createVarList(dataModel, parameters);
		SRFUtility.fillVarListEncoder(varList, dataInfo, new SRFSettings(parameters, varList));
		// Built after the encoders, so the costs know the target's categories.
		this.settings = new SRFSettings(parameters, varList);
	}

	public float getProgress() {
		return progress;
	}

	private SmartTreeGrowMapperResult run() {
		CountStatistics counts = new CountStatistics();
		List<Long> indexes = new ArrayList<Long>();
		List<double[]> cases = SRFUtility.readCases(dataChannel.getRecordIterator(), varList, settings,
				dataInfo, counts, indexes);
		// One target distribution, taken over all cases read, is given to every tree.
		TargetCategoricalDistribute dist = SRFUtility.targetDistribution(cases, varList, settings);
		List<Double> probabilities = SRFUtility.selectionProbabilities(varList, settings, dataInfo);
		// The variable list and settings adjusted for in-memory building; the builder below takes
		// the settings (second) before the list (first).
		Tuple2<VarList, SRFSettings> cached = MemoryCachedData.getCoordianteVarListASetting(varList, settings);

		List<RFTree> grown = new ArrayList<RFTree>();
		for (RFTree tree : instruction.getTrees()) {
			MemoryCachedData data = new MemoryCachedData();
			long sample = 0;
			// Every case is added, including those with weight 0, and sample sums the rounded
			// weights: counts 0, 2 and 1 at frequency 1 give a sample of 3.
			for (int i = 0; i < cases.size(); i++) {
				int n = SRFUtility.bootstrapCount(tree.getSeed(), indexes.get(i), settings.getSizeOfSample());
				double w = n * SRFUtility.frequency(cases.get(i), settings);
				data.add(cases.get(i), w);
				sample += Math.round(w);
			}
			tree.setTargetDist(dist);
			// The total is the unweighted number of cases read, while the training count is the
			// weighted sample.
			tree.setTotalCaseCount(cases.size());
			tree.setTrainningCaseCount(sample);
			InMemoryBuilding builder = new InMemoryBuilding(cached.second, cached.first, dist, tree.getSeed());
			// The instruction's own tree object is grown in place and then adjusted back to the
			// raw variable list, so grown holds the instruction's trees.
			builder.build(tree.getRoot(), data.iterater(), data.validIterater(), probabilities);
			builder.adjustToRawVariables(tree.getRoot(), varList);
			grown.add(tree);
		}

		// This stays null when there is no fresh tree, so a consumer of the result must allow for
		// a missing evaluation.
		List<MEResult> evaluations = null;
		List<RFTree> fresh = instruction.getNReachedTrees();
		if (fresh != null && !fresh.isEmpty()) {
			List<RFTree> base = instruction.getInModelTrees() != null ? instruction.getInModelTrees()
					: new ArrayList<RFTree>();
			Evaluation evaluation = new Evaluation(settings, varList);
			for (int i = 0; i < cases.size(); i++) {
				evaluation.update(cases.get(i), base, outOfBag(base, indexes.get(i)), fresh,
						outOfBag(fresh, indexes.get(i)), SRFUtility.frequency(cases.get(i), settings), false);
			}
			evaluations = evaluation.getEvaluationResultList();
		}
		SmartTreeGrowMapperResult result = new SmartTreeGrowMapperResult(grown, evaluations);
		result.setCountStats(counts);
		progress = 1f;
		return result;
	}

	/**
	 * @return which of the trees left the case out of their sample
	 */
	private CCBitSet outOfBag(List<RFTree> trees, long index) {
		// For three trees where only the second drew count 0 for this case, only bit 1 is set.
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
						fields = new Fields();
					}
				};
			}

			public KeyedRecordIterator getRecordIterator() {
				return new KeyedRecordIterator() {
					// The iterator yields exactly one record, and done is set before run, so a
					// later next does not run again even if run threw.
					boolean done = false;

					public boolean hasNext() {
						return !done;
					}

					public float getProgress() {
						return progress;
					}

					public KeyedRecord next() {
						done = true;
						final DataVal val = ComponentUtils.asOpaqueVal(run());
						// Every mapper's record carries the same key "0"; field 0 holds the result
						// as an opaque value, and any other position gives null.
						return new KeyedRecord("0", new Record() {
							public DataVal getField(int pos) {
								return pos == 0 ? val : null;
							}

							public int getNumFields() {
								return 1;
							}
						});
					}
				};
			}
		};
	}
}
