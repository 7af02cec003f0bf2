/*
 * Scores one input record against an ensemble of segment models: a categorical target is decided
 * by majority vote over the segment predictions, and a continuous target by averaging them. Each
 * segment model is prepared through its own preScore with the input variable list stored by this
 * model's preScore, so preScore must run before score. When the tag flag is set and a positive
 * number of top contributors is requested, scoring also walks each tree's true path for the record
 * and ranks predictors by how far splits on them moved node statistics. Output fields are written
 * in the same order that getPossibleResultDescriptors lists them.
 */
package com.qualara.ac.acpmml.model.miningmodel;

import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmath.util.TopNKeeper;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acmetadata.score.ScoreResultType;
import com.qualara.ac.acpmml.common.MiningFunction;
import com.qualara.ac.acpmml.common.ModelType;
import com.qualara.ac.acpmml.common.predicate.PredicateResult;
import com.qualara.ac.acpmml.common.predicate.PredicateType;
import com.qualara.ac.acpmml.common.predicate.ScorePredicate;
import com.qualara.ac.acpmml.i18n.Messages;
import com.qualara.ac.acpmml.model.BaseModel;
import com.qualara.ac.acpmml.model.ScoreClsDistribution;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.model.tree.Node;
import com.qualara.ac.acpmml.model.tree.TreeModel;
import com.qualara.ac.acpmml.record.EncodedRecord;
import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Ensemble model whose segments each hold a ScoreModel; finishSetup forwards setup to every
 * segment after the base setup succeeds.
 */
public class MiningModel extends BaseModel{
	
	@Override
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}
	
	/**
	 * Holds the segments and their combination method; score accepts only majorityVote for
	 * categorical targets and only average for continuous targets, and throws otherwise.
	 */
	private Segmentation segmentation = null;
	/**
	 * Set by the constructor or setScorable and read back by isScorable; the scoring code here
	 * does not consult it.
	 */
	private boolean isScorable = false;
	protected EncodedRecord encodedRecord;
	protected double[] predictors;
	/**
	 * The tag flag: when true, both the descriptor list and the scored record gain predictor-name
	 * fields, and optionally contribution fields.
	 */
	private boolean isIBMSRFModel = false;
	/**
	 * Null until preScore is called; score passes it to each segment model's preScore before
	 * scoring that segment.
	 */
	private VarList inputVarList = null;
	public MiningModel(String modelName, MiningFunction functionName,
			String algorithmName, boolean isScorable, ScoreModel parent) {
		super(parent);
		this.setModelName(modelName);
		this.setFunctionName(functionName);
		this.setAlgorithmName(algorithmName);
		this.isScorable = isScorable;
	}

	public boolean isScorable() {
		return isScorable;
	}
	
	public void setScorable(boolean isScorable) {
		this.isScorable = isScorable;
	}

	public Segmentation getSegmentation() {
		return segmentation;
	}

	public void setSegmentation(Segmentation segmentation) {
		this.segmentation = segmentation;
	}
	
    /**
     * Provides text description for this model 
     */
	@Override
    public String toString() {
        return "RandomForestModel [segmentation=" + segmentation + ", isScorable=" + isScorable + "]"; 
    }

	/**
	 * Descriptor order must match the field order used by the scoring methods. Example: a
	 * categorical target with 3 categories, output-all on, the tag flag set and 2 top contributors
	 * gives 1 prediction + 1 confidence + 3 probabilities + 2 predictor names + 2 contributions =
	 * 9 descriptors.
	 */
	@Override
	protected List<ScoreResultDescriptor> getPossibleResultDescriptors() {
		
		String targetName = target.getName();
		List<ScoreResultDescriptor> result = new ArrayList<ScoreResultDescriptor>();
		VariableStorage targetStorage = target.getStorage();
		
		// Make group of inner function model
		// If this model is IBM_SRF, top N contributions will be generated, and they are put in the same group as their model 
		String group = "scalableRandomForest_Model";
		
		ScoreResultDescriptor descriptor = null;
		if (settings.isPrediction() || settings.isOutputAll()) {
			descriptor = new ScoreResultDescriptor(ScoreResultType.PredictedValue,
					targetName, targetStorage);
			descriptor.setGroup(group);
			result.add(descriptor);
		}

		if (target.isCategorical() && (settings.isConfidence() || settings.isOutputAll())) {
			descriptor = new ScoreResultDescriptor(ScoreResultType.Confidence,
					targetName, targetStorage);
			descriptor.setGroup(group);
			result.add(descriptor);
		}
		
		// One probability descriptor per encoder category, from index 0 upward;
		// scoreCategoricalTarget writes probabilities in the same index order.
		if (target.isCategorical()
				&& (settings.isProbabilityCategory() || settings.isOutputAll())) {
			Encoder targetEncoder = target.getEncoder();
			
			int targetCategoryCount = targetEncoder.getNumOfCategories();
			for (int i = 0; i < targetCategoryCount; i++) {
				DataVal dv = targetEncoder.decode(i);
				descriptor = new ScoreResultDescriptor(ScoreResultType.Probability,
						targetName, targetStorage, dv);
				descriptor.setGroup(group);
				result.add(descriptor);
			}
		}
		
		if (isIBMSRFModel()) {
			int predictorNumberOfTopContribution = settings.getNumberOfTopContributors();
			// Predictor-name descriptors are added whenever the count is positive, even if no
			// output setting is on; only the contribution descriptors below depend on the
			// settings.
			if(0 < predictorNumberOfTopContribution) {
				for (int i = 1; i <= predictorNumberOfTopContribution; i++) {
					descriptor = new ScoreResultDescriptor(
							ScoreResultType.Extended, target.getName(),
							targetStorage);
					descriptor.setPredictorNo(i);
					descriptor.setGroup(group);
					descriptor.setExtendedType("Predictor");
					result.add(descriptor);
				}
				
				if (settings.isTopContributions() || settings.isOutputAll()) {
					for (int i = 1; i <= predictorNumberOfTopContribution; i++) {
						// Contribution values are always real, whatever the target's storage.
						descriptor = new ScoreResultDescriptor(
								ScoreResultType.Extended, target.getName(),
								VariableStorage.Real);
						descriptor.setPredictorNo(i);
						descriptor.setGroup(group);
						descriptor.setExtendedType("Contribution");
						result.add(descriptor);
					}
				}
			}
		}

		return result;
	}

	/*
	 * Make decision by voting
	 *
	 * @see com.qualara.ac.acpmml.model.ScoreModel#score(com.qualara.datarecord.Record, boolean)
	 */
	@Override
	public Record score(Record inputRecord, boolean isEncoded) {
		// The target's type alone decides between voting and averaging.
		Variable targetVar = getTarget();
		if(targetVar.isCategorical()){
			return scoreCategoricalTarget(inputRecord, isEncoded);
			
		}else{
			return scoreContinuousTarget(inputRecord, isEncoded);
		}
	}
	
	private OutputRecord scoreCategoricalTarget(Record inputRecord, boolean isEncoded){
		OutputRecord record = getOutputRecord();
		int fieldIndex = 0;
		List<Segment> segments = segmentation.getSegments();
		int segmentCount = segments.size();
		// A LinkedHashMap keeps insertion order: known categories first, in the order of
		// categories, then any predicted value not among them. This order decides ties in the max
		// search below.
		HashMap<DataVal, Integer> countMap = new LinkedHashMap<DataVal, Integer>();
		// Initialize map by target category and initial value 0
		if(this.categories != null){
			for(DataVal dataVal : this.categories){
				countMap.put(dataVal, 0);
			}
		}
		DataVal forestPredictedValue = null;
		/**
		 * Only major-vote supported
		 */
		if(MultipleModelMethod.majorityVote != getSegmentation().getMultipleModelMethod()){
			throw new ACException(Messages.ONLY_MAJORITYVOTE_SUPPORTED, new Object[0]);
		}
		Encoder targetEncoder = target.getEncoder();
		for (Segment seg : segments) {
			ScoreModel model = seg.getModelElement();
			model.preScore(inputVarList);
			OutputRecord modeOutputRecord = (OutputRecord) model.score(inputRecord, isEncoded);
			DataVal predictedValue = modeOutputRecord
					.getField(modeOutputRecord.indexOf(ScoreResultType.PredictedValue));
			// A segment with a null prediction is dropped from the denominator. Example: 10
			// segments, 2 null, votes A=5 and B=3 give a confidence of 5/8 = 0.625 for A.
			if(predictedValue.isNull()){
				segmentCount--;
				continue;
			}
			Integer count = countMap.get(predictedValue);
			if(null == count){
				countMap.put(predictedValue, 1);
			}else{
				countMap.put(predictedValue, count + 1);
			}
		}
		
		// Strict comparison keeps the first entry reaching the highest count, and max starts at 0,
		// so a category needs at least one vote to be chosen.
		int max = 0;
		Iterator<Map.Entry<DataVal, Integer>> keyValuePairs;
		int mapsize;
		mapsize = countMap.size();
		if (mapsize > 0) {
			keyValuePairs = countMap.entrySet().iterator();
			for (int i = 0; i < mapsize; i++) {
				Map.Entry<DataVal, Integer> entry = (Map.Entry<DataVal, Integer>) keyValuePairs.next();
				DataVal key = (DataVal) entry.getKey();
				Integer count = (Integer) entry.getValue();
				if (max < count) {
					forestPredictedValue = key;
					max = count;
				}
			}
		}
		
		// With no vote at all (every segment predicted null), the record is cleared and nothing
		// else is written.
		if(null == forestPredictedValue) {
			record.clear();
			return record;
		}
		
		int targetCategoryCount = targetEncoder.getNumOfCategories();
		if(settings.isPrediction() || settings.isOutputAll()){
			record.setField(fieldIndex++,forestPredictedValue);
		}
		
		if(settings.isConfidence() || settings.isOutputAll()){
			Integer maxCount = (Integer)countMap.get(forestPredictedValue);
			if(null == maxCount) {
				record.setField(fieldIndex++,0d);
			} else {
				record.setField(fieldIndex++, maxCount * 1d / segmentCount);
				
			}
		}
		
		// Each category's probability is its vote share over the non-null segments; a category
		// with no entry gets 0.
		if(settings.isProbabilityCategory() || settings.isOutputAll()){
			for (int i = 0; i < targetCategoryCount; i++){
				DataVal dv = targetEncoder.decode(i);
				Integer count = (Integer)countMap.get(dv);
				if(null == count){
					record.setField(fieldIndex++,0d);
				}else{
					record.setField(fieldIndex++, count * 1d / segmentCount);
				}
			}
		}
		
		if(isIBMSRFModel()) {
			int nTop = settings.getNumberOfTopContributors();
			if(0 < nTop) {
				// This cast and the TreeModel casts below assume every segment is a tree with
				// class-distribution statistics.
				double[] denominator = new double[targetCategoryCount];
				for (Segment seg : segments) {
					TreeModel tree = (TreeModel) seg.getModelElement();
					Node root = tree.getRootNode();
					ScoreClsDistribution scoreDistribution = (ScoreClsDistribution) root
							.getNodeStats();
					// Each slot ends up holding the sum of the root probabilities of that category
					// across all trees.
					if (null != scoreDistribution) {
						// Denominator of contribution formula
						for (int i = 0; i < targetCategoryCount; i++) {
							DataVal category = targetEncoder.decode(i);
							double probability = scoreDistribution.getProbability(category);
							denominator[i] += probability;
						}
					} else {
						// A tree without root statistics ends the work: nTop null names, and null
						// contributions if requested, are written and the record is returned with
						// its earlier fields kept.
						fieldIndex = MissingPreidictorContributor(record, nTop, fieldIndex);
						if (settings.isTopContributions() || settings.isOutputAll()) {
							fieldIndex = MissingPredictorContribution(record, nTop, fieldIndex);
						}
						return record;
					}
				}
				
				for (int i = 0; i < targetCategoryCount; i++) {
					double Y_K_i = 0d;
					DataVal dv = targetEncoder.decode(i);
					Integer count = (Integer) countMap.get(dv);
					if (null != count) {
						Y_K_i = 1d * count;
					} else {
						Y_K_i = 0d;
					}
					
					// Denominator per category is votes minus summed root probability. Example: 4
					// trees, 3 votes for A and a root probability of 0.5 for A in each tree gives
					// 3 − 2.0 = 1.0.
					denominator[i] = Y_K_i - denominator[i];
				}
				
				// Traversal nodes to generate record setMap
				Set<Node> nodeSetOfCurrentCase = new HashSet<Node>();
				for (Segment seg : segments) {
					TreeModel tree = (TreeModel) seg.getModelElement();
					EncodedRecord encodedRecord = tree.getEncodedRecord();
					encodedRecord.encode(inputRecord, isEncoded);
					Node node = tree.getRootNode();
					int childIndex = 0;
					while (null != node) {
						ScorePredicate scorePredicate = node.getPredicate();
						// Each tree encodes the record with its own encoded record before its
						// predicates are evaluated.
						if (PredicateResult.True == scorePredicate.evaluate(encodedRecord)) {
							if(!node.isRoot()) {
								nodeSetOfCurrentCase.add(node);
							}

							if (node.isLeaf()) {
								node = null;
							} else {
								childIndex = 0;
								node = node.getChild(childIndex++);
							}
						} else {
							Node parent = node.getParent();
							if(null == parent) {
								// Only the root has no parent, so a root predicate that is not
								// true cannot be continued and raises an internal error.
								throw new ACException(ACMessages.INTERNAL_ERROR,new Object[0]);
							}
							node = parent.getChild(childIndex++);
						}
					}
				}
				
				// Each predictor claims the path nodes split on it and removes them from the set,
				// so a node counts toward at most one predictor. For a TruePredicate node the
				// split variable is read from the parent's first child.
				List<Variable> predictors = getPredictors();
				TopNKeeper<Tuple2<String, Double>> topNKeeper = new TopNKeeper<Tuple2<String, Double>>(nTop, new contributionComparator());
				for (Variable predictor : predictors) {
					Set<Node> nodeSetOfCurrentCaseAndPredictor = new HashSet<Node>();
					Iterator<Node> it = nodeSetOfCurrentCase.iterator();
					while(it.hasNext()){
						Node node = it.next();
						ScorePredicate scorePredicate = node.getPredicate();
						PredicateType type = scorePredicate.getPredicateType();
						switch(type) {
						case TruePredicate:
								Node parent = node.getParent();
								Node brother = parent.getChild(0);//A node has two child at most.And, when the type is TruePredicate, get the true branch.
								scorePredicate = brother.getPredicate();
								break;
						default:
								break;
						}
						Variable splitVar = scorePredicate.getSplitVar();
						if(null != splitVar) {
							if(splitVar.getName().equals(predictor.getName())) {
								nodeSetOfCurrentCaseAndPredictor.add(node);
								it.remove();
							}
						}
					}
					// Numerator per category sums node probability minus parent probability over
					// the claimed nodes.
					double[] numerator = new double[targetCategoryCount];
					
					for(Node node : nodeSetOfCurrentCaseAndPredictor){
						ScoreClsDistribution scoreDistribution = (ScoreClsDistribution) node
								.getNodeStats();
						if (null != scoreDistribution) {
							// Numerator of contribution formula
							Node parent = node.getParent();
							if(null == parent) {
								throw new ACException(ACMessages.INTERNAL_ERROR,new Object[0]);
							}
							ScoreClsDistribution parentScoreDistribution = (ScoreClsDistribution) parent.getNodeStats();
							for (int i = 0; i < targetCategoryCount; i++) {
								DataVal val = targetEncoder.decode(i);
								numerator[i] += scoreDistribution.getProbability(val) - parentScoreDistribution.getProbability(val);
							}
						} else {
							fieldIndex = MissingPreidictorContributor(record, nTop, fieldIndex);
							if (settings.isTopContributions() || settings.isOutputAll()) {
								fieldIndex = MissingPredictorContribution(record, nTop, fieldIndex);
							}
							return record;
						}
					}
					// Only predictors that claimed at least one node are ranked. The contribution
					// uses the predicted category's index. Example: a numerator of 0.3 over a
					// denominator of 1.0 ranks the predictor with 0.3.
					if (0 < nodeSetOfCurrentCaseAndPredictor.size()) {
						int predicted = (int) targetEncoder.encode(forestPredictedValue);
						double contribution = (numerator[predicted] / denominator[predicted]);
						topNKeeper.update(new Tuple2<String, Double>(predictor.getName(), contribution));
					}
				}

				// Names are written in the keeper's order; null padding up to nTop keeps the field
				// count equal to the descriptor count.
				List<Tuple2<String, Double>> tops = topNKeeper.getAll();
				for (Tuple2<String, Double> element : tops) {
					record.setField(fieldIndex++, new StringVal(element.first));
				}
				
				int size = tops.size();
				if (size < nTop) {
					for (int i = 0; i < nTop - size; i++) {
						record.setField(fieldIndex++, StringVal.makeNull());
					}
				}

				// Contribution values follow in the same order as the names, padded the same way.
				if (settings.isTopContributions() || settings.isOutputAll()) {
					for (Tuple2<String, Double> element : tops) {
						double normalizedContribution = element.second;
						record.setField(fieldIndex++, new RealVal(normalizedContribution));
					}
					
					if (size < nTop) {
						for (int i = 0; i < nTop-size; i++) {
							record.setField(fieldIndex++, RealVal.makeNull());
						}
					}
				}
			}
		}
		return record;
	}

	/**
	 * Make decision using average method
	 */
	private OutputRecord scoreContinuousTarget(Record inputRecord, boolean isEncoded){
		
		OutputRecord record = getOutputRecord();
		int fieldIndex = 0;
		double sumOfAssignmentOfRoot = 0d;

		if(MultipleModelMethod.average != getSegmentation().getMultipleModelMethod()){
			throw new ACException(Messages.ONLY_AVERAGE_SUPPORTED, new Object[0]);
		}
		
		Variable targetVar = getTarget();
		VariableStorage targetStorage = targetVar.getStorage();
		List<Segment> segments = segmentation.getSegments();
		int treeCount = segments.size();
		double sum = 0.0;
		boolean notEnoughInfoForTopNContribution = false;
		for (Segment seg : segments) {
			ScoreModel model = seg.getModelElement();
			model.preScore(inputVarList);
			OutputRecord modelOutputRecord = (OutputRecord) model.score(inputRecord, isEncoded);
			DataVal dataVal = modelOutputRecord
					.getField(modelOutputRecord.indexOf(ScoreResultType.PredictedValue));
			// A null prediction lowers treeCount; a non-null one is read as a real value.
			if (!dataVal.isNull()){
				RealVal realVal = (RealVal)dataVal;
				sum +=realVal.getVal();
			} else {
				treeCount--;
			}
			
			// add this section code for calculating top N predictor contribution
			if(model instanceof TreeModel) {
				Node root = ((TreeModel) model).getRootNode();
				DataVal rootPredictedVal = root.getNodeStats().getPrediction();
				if(null != rootPredictedVal) {
					if (VariableStorage.Integer == targetStorage) {
						sumOfAssignmentOfRoot += ((IntVal)rootPredictedVal).getVal();
					} else if (VariableStorage.Real == targetStorage) {
						sumOfAssignmentOfRoot += ((RealVal)rootPredictedVal).getVal();
					}
				} else {
					notEnoughInfoForTopNContribution = true;
				}
			}
		}
		// When every segment predicted null, the record is cleared and nothing is written.
		if(0 >= treeCount){
			record.clear();
			return record;
		}
		// Example: 4 trees, one null, predictions 2, 3 and 4 give 9 / 3 = 3.0.
		double predictedVal = (sum / treeCount);
		DataVal predicted = null;
		predicted = new RealVal(predictedVal);
		
		if(settings.isPrediction() || settings.isOutputAll()){
			record.setField(fieldIndex++,predicted);
		}
		
		if(isIBMSRFModel()) {
			int nTop = settings.getNumberOfTopContributors();
			if(0 < nTop) {
				// Without root predictions, nTop null names (and null contributions if requested)
				// are written after the prediction and the record is returned.
				if (notEnoughInfoForTopNContribution) {
					fieldIndex = MissingPreidictorContributor(record, nTop, fieldIndex);
					if (settings.isTopContributions() || settings.isOutputAll()) {
						fieldIndex = MissingPredictorContribution(record, nTop, fieldIndex);
					}
					return record;
				}
				
				TopNKeeper<Tuple2<String, Double>> topN = new TopNKeeper<Tuple2<String, Double>>(
						nTop, new contributionComparator());

				// Mean root prediction over the non-null tree count; with a prediction of 3.0 and
				// a mean of 2.5 the denominator is 0.5.
				double y_intercept = sumOfAssignmentOfRoot / treeCount;
				// Calculate top n contribution
				// Denominator of top N contribution
				double denominator = predictedVal - y_intercept;

				// Traversal nodes to generate record setMap
				Set<Node> nodeSetOfCurrentCase = new HashSet<Node>();
				// Same path walk as in the categorical case: true predicates descend to child 0,
				// false ones step to the next sibling, and non-root nodes from all trees are
				// collected.
				for (Segment seg : segments) {
					TreeModel tree = (TreeModel) seg.getModelElement();
					EncodedRecord encodedRecord = tree.getEncodedRecord();
					encodedRecord.encode(inputRecord, isEncoded);
					Node node = tree.getRootNode();
					int childIndex = 0;
					while (null != node) {
						ScorePredicate scorePredicate = node.getPredicate();
						if (PredicateResult.True == scorePredicate.evaluate(encodedRecord)) {
							if(!node.isRoot()) {
								nodeSetOfCurrentCase.add(node);
							}

							if (node.isLeaf()) {
								node = null;
							} else {
								childIndex = 0;
								node = node.getChild(childIndex++);
							}
						} else {
							Node parent = node.getParent();
							if(null == parent) {
								throw new ACException(ACMessages.INTERNAL_ERROR,new Object[0]);
							}
							node = parent.getChild(childIndex++);
						}
					}
				}

				List<Variable> predictors = getPredictors();
				
				for (Variable predictor : predictors) {
					// sum is reused here as the per-predictor accumulator, since the average was
					// already computed.
					sum = 0.0d;
					Set<Node> nodeSetOfCurrentCaseAndPredictor = new HashSet<Node>();
					Iterator<Node> it = nodeSetOfCurrentCase.iterator();
					while(it.hasNext()){
						Node node = it.next();
						ScorePredicate scorePredicate = node.getPredicate();
						PredicateType type = scorePredicate.getPredicateType();
						switch(type) {
						case TruePredicate:
								Node parent = node.getParent();
								Node brother = parent.getChild(0);//A node has two child at most.And, when the type is TruePredicate, get the true branch.
								scorePredicate = brother.getPredicate();
								break;
						default:
								break;
						}
						Variable splitVar = scorePredicate.getSplitVar();
						if(null != splitVar) {
							if(splitVar.getName().equals(predictor.getName())) {
								nodeSetOfCurrentCaseAndPredictor.add(node);
								it.remove();
							}
						}
					}
					
					// Each claimed node adds its own prediction minus its parent's, read by target
					// storage; any other storage is an internal error.
					for (Node node : nodeSetOfCurrentCaseAndPredictor) {
						Node parent = node.getParent();
						if(null == parent) {
							throw new ACException(ACMessages.INTERNAL_ERROR,new Object[0]);
						}
						DataVal parentPrediction = parent.getNodeStats()
								.getPrediction();
						DataVal myPrediction = node.getNodeStats()
								.getPrediction();
						if (VariableStorage.Integer == targetStorage) {
							sum += ((IntVal) myPrediction).getVal()
									- ((IntVal) parentPrediction).getVal();
						} else if (VariableStorage.Real == targetStorage) {
							sum += ((RealVal) myPrediction).getVal()
									- ((RealVal) parentPrediction).getVal();
						} else {
							throw new ACException(ACMessages.INTERNAL_ERROR,new Object[0]);
						}
					}
					
					// Example: a summed difference of 0.6 over 3 trees gives 0.2, and 0.2 / 0.5 =
					// 0.4. A zero denominator skips every predictor, leaving only null padding.
					if(0 < nodeSetOfCurrentCaseAndPredictor.size()) {
						double numerator = sum / treeCount;
						if (0 != Double.compare(denominator, 0d)) {
							double contribution = numerator / denominator;
							topN.update(new Tuple2<String, Double>(predictor
									.getName(), new Double(contribution)));
						}
					}
				}

				// Names, then optionally values, are written in keeper order and padded with nulls
				// to nTop.
				List<Tuple2<String, Double>> all = topN.getAll();
				for (Tuple2<String, Double> element : all) {
					StringVal predictorName = new StringVal(element.first);
					record.setField(fieldIndex++, predictorName);
				}

				int size = all.size();
				if (size < nTop) {
					for (int i = 0; i < nTop - size; i++) {
						record.setField(fieldIndex++, StringVal.makeNull());
					}
				}

				if (settings.isTopContributions() || settings.isOutputAll()) {
					for (Tuple2<String, Double> element : all) {
						double contribution = element.second;
						record.setField(fieldIndex++, new RealVal(
								contribution));
					}

					if (size < nTop) {
						for (int i = 0; i < nTop - size; i++) {
							record.setField(fieldIndex++, RealVal.makeNull());
						}
					}
				}
			}
		}

		return record;
	}
	
    /**
     * Segment setup runs only when the base setup succeeds; the segments' own results are ignored
     * and true is returned either way.
     */
    @Override
    public boolean finishSetup() {
        if (super.finishSetup()) {
        	Segmentation segmentation = this.getSegmentation();
            List<Segment> segments = segmentation.getSegments();
            for (Segment segment : segments) {
                BaseModel baseModel = segment.getModelElement();
                baseModel.finishSetup();
            }
        }
        return true;
    }

	/**
	 * Writes topN null real values from fieldIndex and returns the next free index.
	 */
	private static int MissingPredictorContribution(
			OutputRecord record, int topN, int fieldIndex) {
		for (int i = 0; i < topN; i++) {
			record.setField(fieldIndex++, RealVal.makeNull());
		}
		return fieldIndex;
	}
	
	/**
	 * Writes topN null string values from fieldIndex and returns the next free index.
	 */
	private static int MissingPreidictorContributor(
			OutputRecord record, int topN, int fieldIndex) {
		for (int i = 0; i < topN; i++) {
			record.setField(fieldIndex++, StringVal.makeNull());
		}
		return fieldIndex;
	}

	/**
	 * Orders tuples by descending contribution, so the keeper keeps the largest values first.
	 */
	class contributionComparator implements
			Comparator<Tuple2<String, Double>> {

		public contributionComparator() {
		}

		@Override
		public int compare(Tuple2<String, Double> o1, Tuple2<String, Double> o2) {
			if (o1.second > o2.second) {
				return -1;
			} else {
				return 1;
			}
		}
	}

	public boolean isIBMSRFModel() {
		return isIBMSRFModel;
	}

	public void setIBMSRFModelTag(boolean isIBMSRFModel) {
		this.isIBMSRFModel = isIBMSRFModel;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ModelType getType() {
		return ModelType.MiningModel;
	}

	/**
	 * Stores the list for score, maps each predictor to its position in the list (-1 when absent)
	 * and rejects list-valued inputs. Derived fields then take positions after the inputs, from
	 * transDict or, only when that is null, localTransDict. Example: 5 inputs and 2 derived fields
	 * give indices 5 and 6.
	 */
	@Override
	public boolean preScore(VarList inputVarList) {
		this.inputVarList = inputVarList;
		if (inputVarList != null) {
			List<Variable> predictors = this.getPredictors();
			if (predictors != null) {
				for (Variable var : predictors) {
					String name = var.getName();
					int index = inputVarList.indexOf(name);
					var.setValueIndex(index);
					// The list check is made only for predictors found in the input list.
					if (index != -1 && inputVarList.getVar(index).isList()) {
						throw new ACException(
								ACMessages.METADATA_VAR_NOT_SUPPORT_LIST_FIELD,
								new Object[]{name});
					}
				}
			}
			// if has trans dic
			int pos = inputVarList != null ? inputVarList.size() : 0; // the pos to
																// the first
			// var in trans dic

			if (transDict != null) {
				for (Variable var : transDict) {
					var.setValueIndex(pos++);
				}
			} else if (localTransDict != null) {
				for (Variable var : localTransDict) {
					var.setValueIndex(pos++);
				}
			}

		}
		return true;
	}
}
