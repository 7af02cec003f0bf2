/*
 * Scores records with one or more k-nearest-neighbor models. Setup loads the training rows, picks
 * per-predictor weights, compare functions and k, and builds one KNNKdTree per target name.
 * Scoring encodes each input record, optionally rescales continuous values, asks the tree for the
 * k nearest cases, and derives a prediction from those cases' target values in the loaded rows.
 * finishSetup must run after models, tables, inputs and training instances are added, because it
 * fills orginalData, treeList, encodedRecord and outputRecord, which scoring reads. The fields
 * target, inputVars, probability and outputRecord are shared state that setup and each scoring
 * call overwrite.
 */
package com.qualara.ac.acpmml.model.nearestneighbor;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acmetadata.score.ScoreResultType;
import com.qualara.ac.acpmml.base.ScoreUtils;
import com.qualara.ac.acpmml.common.MiningFunction;
import com.qualara.ac.acpmml.common.ModelType;
import com.qualara.ac.acpmml.common.Output;
import com.qualara.ac.acpmml.common.OutputField;
import com.qualara.ac.acpmml.common.ResultFeature;
import com.qualara.ac.acpmml.model.BaseModel;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.record.EncodedRecord;
import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.ac.acpmml.translator.BaseTranslator;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class will hold all the nearest neighbor models, it will build the KD tree and provide the score function.
 */
public class NearestNeighborModels extends BaseModel {

	/**
	 * Tables kept by name; getOrginalTrainData reads the one named "originalData" on the
	 * non-standard path.
	 */
	private Map<String, SimpleTable> simpleTable = new HashMap<String, SimpleTable>();

	private Map<String, ComplexTable> complexTable = new HashMap<String, ComplexTable>();

	/**
	 * Keyed by target variable name; insertion order decides the order in which multi-model
	 * scoring writes each target's output block.
	 */
	private Map<String, SingleModel> models = new LinkedHashMap<String, SingleModel>();

	/**
	 * Created during setup; it is null until finishSetup runs, so scoring before setup fails with
	 * a NullPointerException.
	 */
	private EncodedRecord encodedRecord = null;

	/**
	 * A single record reused by every score call; score returns this same object each time.
	 */
	private OutputRecord outputRecord = null;
    
    /**
     * Column name to value, taken from the first row of a model's "AnalysisOptions" table; getK
     * reads "K" from it when automatic k is on.
     */
    private Map<String, String> analysisOptions = new HashMap<String, String>();

	private KNNScoreSettings knnScoreSettings = null;

	/**
	 * True only through the long constructor; it selects the KNNInputs and inline training data
	 * setup path instead of the SingleModel and table path.
	 */
	private boolean isStandardPMML = false;
	
	/**
	 * k. On the non-standard path getK replaces it from the settings or analysis options.
	 */
	private int numberOfNeighbors;

	private KNNContScoringMethod contScoringMethod;

	private KNNInputs knnInputs;

	private KNNTrainingInstances instTrain;

	private KNNComparisonMeasure measure = null;

	/**
	 * Training rows as DataVal arrays indexed by varList position; tree case ids are 1-based, so
	 * case id n reads the row at index n - 1.
	 */
	private List<DataVal []> orginalData = new ArrayList<DataVal []>();

	/**
	 * One weight per predictor, in predictor order, handed to each tree.
	 */
	private List<Double> varWeight = new ArrayList<Double>();

	/**
	 * At most one of isContMean and isContMedian is set; if neither is, a continuous target's
	 * prediction stays 0.
	 */
	private boolean isContMean = false;

	private boolean isContMedian =false;

	/**
	 * Written by calcPredictedValue for categorical targets; output code reads its last entry as
	 * the confidence and the entries before it as per-category probabilities.
	 */
	private double [] probability;

	/**
	 * One compare function per predictor; setup fills any missing entry with absDiff.
	 */
	private KNNCompareFunctionType[] compFuncs = null;

	protected MiningFunction function;

	private boolean bNeedReScale = false;

	/**
	 * Set to models.size() in finishSetup; a value above 1 sends score down the multi-model path.
	 */
	private int numberOfModels = 1;

	/**
	 * One tree per target name; a later tree for the same name replaces the earlier one.
	 */
	private Map<String, KNNKdTree> treeList = new HashMap<String, KNNKdTree>();

	/**
	 * Leaves knnScoreSettings and function null, so the constructors below are the ones that
	 * support setup.
	 */
	public NearestNeighborModels() {
	}

	/**
	 * Used for the non-standard path; isStandardPMML stays false and k is resolved later by getK.
	 */
	public NearestNeighborModels(String modelName, MiningFunction functionName,String algorithmName, ScoreModel parent) {
		super(parent);
        this.modelName = modelName;
        this.algorithmName = algorithmName;
		function = functionName;		
		knnScoreSettings = parent.getSettings().getKNNSettings();		
	}

	/**
	 * Standard path: k and the continuous scoring method come from the caller and are kept as
	 * given.
	 */
	public NearestNeighborModels(String modelName, MiningFunction functionName, String algorithmName,
			int numberOfNeighbors, KNNContScoringMethod contScoringMethod, KNNCatScoringMethod catScoringMethod,
			String instanceIdVariable, double threshold, boolean isScorable, ScoreModel parent) {		
		super(parent);
        this.modelName = modelName;
        this.algorithmName = algorithmName;
		this.isStandardPMML = true;
		function = functionName;
		this.numberOfNeighbors = numberOfNeighbors;
		this.contScoringMethod = contScoringMethod;		
		knnScoreSettings = parent.getSettings().getKNNSettings();
		
	}
	
	/**
	 * Chooses the path from numberOfModels and returns the shared outputRecord after filling or
	 * clearing it.
	 */
	@Override
	public Record score(Record inputRecord,boolean isEncoded) {
		if (numberOfModels > 1) {
			Map<String, KNNMinKValues> outputValuesList = scoreMultiModels(inputRecord,isEncoded);
			// An empty map means no model was scored, so an empty record is returned.
			if (outputValuesList.size() == 0) {
				outputRecord.clear();
				return outputRecord;
			}
			outputRecord = handleMultiOutput(outputValuesList);
		} else {			
			KNNMinKValues outputValues = scoreSingleModel(inputRecord,isEncoded);
			// A null result means a predictor was missing; scoreSingleModel has already cleared
			// outputRecord.
			if (outputValues == null) {
				return outputRecord;
			}
			outputRecord = handleSingleOutput(outputValues);
		}
		return outputRecord;
	}

	/**
	 * fieldId runs across all targets, so each target's fields follow the previous target's.
	 * Within a target, the order is prediction, probabilities, confidence, then id, label and
	 * distance for each neighbor; this must match getPossibleResultDescriptors.
	 */
	private OutputRecord handleMultiOutput(Map<String, KNNMinKValues> outputValuesList) {
		int fieldId = 0;
			for (Map.Entry<String, KNNMinKValues> valueList : outputValuesList.entrySet()) {
				KNNMinKValues outputValues = valueList.getValue();
				Variable target = varList.getVar(valueList.getKey());
				// Must run before the probability block because it refreshes the shared
				// probability array for this target.
				double predictedValue = calcPredictedValue(outputValues,target);
				if (settings.isOutputPrediction() || settings.isOutputAll()) {
					if (target.isCategorical()) {
						// A categorical prediction is an encoded category index, so it is decoded
						// back to the category value.
						DataVal preValue = target.getEncoder().decode((int) predictedValue);						
						outputRecord.setField(fieldId, preValue);
					} else {						
						outputRecord.setField(fieldId, new RealVal(predictedValue));
					}
					fieldId++;
				}
				if ((settings.isOutputProbability() || settings.isOutputAll()) && (MiningFunction.classification == function)) {
					if (target != null && target.isCategorical()) {
						categories = ScoreUtils.getCategories(target);
					}
					for (int ic = 0; ic < probability.length - 1; ic++) {
						outputRecord.setProbability(categories[ic], probability[ic]);
						fieldId++;
					}
				}
				if ((settings.isOutputConfidence() || settings.isOutputAll()) && (MiningFunction.classification == function)) {
					outputRecord.setConfidence(probability[probability.length - 1]);
					fieldId++;
				}
				// Uses this target's own tree k, so models with different k each write their own
				// neighbor count.
				for (int i = 0; i < treeList.get(valueList.getKey()).getNumberOfNeighbors(); i++) {
					KNNMinKValue value = outputValues.getMinKValues().get(i);
					if (settings.isOutputNeighbor() || settings.isOutputAll()) {
						outputRecord.setField(fieldId++, value.getCaseId());
					}
					//add case label and case affinity
					if ((settings.isCaseLabel() || settings.isOutputAll()) && knnScoreSettings.isUseCaseLabels()) {
						String labelVar = knnScoreSettings.getCaseLabelVar();
						if (labelVar != null) {
							// The label column is found by its varList position, and the
							// neighbor's training row is located by its 1-based case id.
							int caseId = varList.indexOf(labelVar);
							DataVal [] data = orginalData.get(value.getCaseId() - 1);
							DataVal dt = data[caseId];
							outputRecord.setField(fieldId++, dt);
						}						
					}
					if (settings.isOutputDistance() || settings.isOutputAll()) {
						outputRecord.setField(fieldId++, value.getDistance());
					}
				}				
			}
		return outputRecord;
	}

	/**
	 * With an Output element, fields follow that element's order and features. Without one, the
	 * fixed order used for multiple models is written.
	 */
	private OutputRecord handleSingleOutput(KNNMinKValues outputValues) {
		int fieldId = 0;
		
		Output output = this.getOutput();
		if (null != output) {
			
			int size = output.size();
			
			// These counters let the nth entityId or entityAffinity field read the nth nearest
			// neighbor; three entityId fields, for example, read neighbors 0, 1 and 2.
			int entityIdCount = 0;
			int entityAffinityCount = 0;
			for (int i = 0; i < size; ++i) {
				
				OutputField field = (OutputField) this.output.getVar(i);
				ResultFeature feature = field.getResultFeature();
				
				Variable target = this.target;
				// With several targets, each output field names its own target; otherwise the
				// shared target is used.
				if (targets.size() > 1) {
					target = varList.getVar(field.getTargetField());
				}				
				
				switch (feature) {
				case entityId:
				case recordId:
					{
						KNNMinKValue value = outputValues.getMinKValues().get(entityIdCount);
						if (settings.isOutputNeighbor() || settings.isOutputAll()) {
							// fieldId advances only when neighbor output is enabled.
							outputRecord.setField(fieldId++, value.getCaseId());
						}
						++entityIdCount;
					}
					break;
				case predictedValue:
					{
						double predictedValue = calcPredictedValue(outputValues, target);
						if (target.isCategorical()) {
							DataVal preValue = target.getEncoder().decode((int) predictedValue);						
							outputRecord.setField(fieldId, preValue);
						} else {						
							outputRecord.setField(fieldId, new RealVal(predictedValue));
						}
						fieldId++;
					}
					break;
				case confidence:
					if (MiningFunction.classification == function || MiningFunction.mixed == function) {
						// Recomputes the prediction only to refresh probability for this field's
						// target before the confidence is read.
						calcPredictedValue(outputValues, target);
						outputRecord.setConfidence(probability[probability.length - 1]);
						fieldId++;
					}
					break;
				case probability:
					if (MiningFunction.classification == function || MiningFunction.mixed == function) {
						calcPredictedValue(outputValues, target);
						if (target != null && target.isCategorical()) {
							categories = ScoreUtils.getCategories(target);
						}
						// This path writes one probability for every category, while the fallback
						// path below loops to probability.length - 1.
						for (int ic = 0; ic < categories.length; ic++) {
							outputRecord.setProbability(categories[ic], probability[ic]);
							fieldId++;
						}
					}
					break;
				case entityAffinity:
					{
						KNNMinKValue value = outputValues.getMinKValues().get(entityAffinityCount);
						if (settings.isOutputDistance() || settings.isOutputAll()) {
							outputRecord.setField(fieldId++, value.getDistance());
						}
						++entityAffinityCount;
					}
					break;
				default:
					break;
				}
			}			
		} else {
			// No Output element: prediction, probabilities, confidence, then per-neighbor id,
			// label and distance.
			double predictedValue = calcPredictedValue(outputValues,target);
			if (settings.isOutputPrediction() || settings.isOutputAll()) {
				if (target.isCategorical()) {
					DataVal preValue = target.getEncoder().decode((int) predictedValue);						
					outputRecord.setField(fieldId, preValue);
				} else {						
					outputRecord.setField(fieldId, new RealVal(predictedValue));
				}
				fieldId++;				
			}
			if ((settings.isOutputProbability() || settings.isOutputAll()) && (MiningFunction.classification == function)) {
				if (target != null && target.isCategorical()) {
					categories = ScoreUtils.getCategories(target);
				}
				for (int ic = 0; ic < probability.length - 1; ic++) {
					outputRecord.setProbability(categories[ic], probability[ic]);
					fieldId++;
				}
			}
			if ((settings.isOutputConfidence() || settings.isOutputAll()) && (MiningFunction.classification == function)) {
				outputRecord.setConfidence(probability[probability.length - 1]);
				fieldId++;
			}		
			// The neighbor count here is numberOfNeighbors, while the multi-model path uses each
			// tree's k.
			for (int i = 0; i < numberOfNeighbors; i++) {
				KNNMinKValue value = outputValues.getMinKValues().get(i);
				if (settings.isOutputNeighbor() || settings.isOutputAll()) {
					outputRecord.setField(fieldId++, value.getCaseId());
				}
				//add case label and case affinity
				if ((settings.isCaseLabel() || settings.isOutputAll()) && knnScoreSettings.isUseCaseLabels()) {
					String labelVar = knnScoreSettings.getCaseLabelVar();
					if (labelVar != null) {
						int caseId = varList.indexOf(labelVar);
						DataVal [] data = orginalData.get(value.getCaseId() - 1);
						DataVal dt = data[caseId];
						outputRecord.setField(fieldId++, dt);
					}					
				}
				if (settings.isOutputDistance() || settings.isOutputAll()) {
					outputRecord.setField(fieldId++, value.getDistance());
				}
			}			
		}
		return outputRecord;
	}

	/**
	 * For each model, sets the shared inputVars and target, projects the input onto that model's
	 * predictors, runs base scoring and encoding, and searches that target's tree.
	 */
	private Map<String, KNNMinKValues> scoreMultiModels(Record inputRecord, boolean isEncoded) {
		Map<String, KNNMinKValues> outputList = new LinkedHashMap<String, KNNMinKValues>();
		for (Map.Entry<String, SingleModel> model : models.entrySet()) {
			// Each model starts from the caller's record, not from the record transformed for the
			// previous model.
			Record origRecord = inputRecord;
			SingleModel currentModel = model.getValue();
			inputVars = currentModel.getPredictors();
			target = currentModel.getTarget();
			KNNRecord newRecord = new KNNRecord();
			newRecord.parseKNNRecord(inputVars,origRecord);

			origRecord = super.score(newRecord,isEncoded);
			double [] record = encodedRecord.encode(origRecord,isEncoded);
			double adjustM = calculateAdjustM(record);
			
			KNNKdTree tree = treeList.get(target.getName());
			
			tree.setAdjustM(adjustM);
			
			// Rescaling assumes the first slots of the encoded record follow inputVars order; only
			// continuous predictors change.
			if (bNeedReScale) {
				int index = 0;
				for (Variable var : inputVars) {
					double dataVal = record[index];
					if (var.isContinuous()) {
						dataVal = KNNUtiles.reScaleContinuous(var, dataVal);
					}
					record[index++] = dataVal;
				}
			}			
			// The result holder is sized by this tree's k.
			KNNMinKValues outputValues = new KNNMinKValues(tree.getNumberOfNeighbors());
			tree.findNN(record,outputValues);			
			outputList.put(target.getName(),outputValues);
		}
		return outputList;
	}

	/**
	 * Runs base scoring, encodes the record, rejects it if any predictor is missing, then searches
	 * the tree for numberOfNeighbors cases.
	 */
	private KNNMinKValues scoreSingleModel(Record inputRecord,boolean isEncoded){
		
		inputRecord = super.score(inputRecord,isEncoded);
		double [] record = encodedRecord.encode(inputRecord,isEncoded);
		// a missing predictor value leaves the record unscored
		double [] predictors = convertRecordToPredictor(record);
		if (null == predictors) {
			outputRecord.clear();
			return null;
		}
		double adjustM = calculateAdjustM(record);
		
		KNNKdTree tree = treeList.get(target.getName());
		
		tree.setAdjustM(adjustM);
		// Same in-place rescaling as the multi-model path, walking inputVars in order.
		if (bNeedReScale) {
			int index = 0;
			for (Variable var : inputVars) {
				double dataVal = record[index];
				if (var.isContinuous()) {
					dataVal = KNNUtiles.reScaleContinuous(var, dataVal);
				}
				record[index++] = dataVal;
			}
		}
		
		KNNMinKValues outputValues = new KNNMinKValues(numberOfNeighbors);
		tree.findNN(record,outputValues);		
		
		return outputValues;
	}

	/**
	 * Returns 1 for every record, so each tree search gets an adjustM of 1.
	 */
	private double calculateAdjustM(double[] record) {
		double adjustM = 1;
		return adjustM;
	}

	/**
	 * Reads each neighbor's target value from its training row by case id. A continuous target
	 * yields the mean or median; a categorical target yields a majority vote over encoded
	 * categories and refreshes the shared probability array as a side effect.
	 */
	public double calcPredictedValue(KNNMinKValues outputValues, Variable target) {
		double sum = 0;
		int targetId = varList.indexOf(target.getName());
		List<Double> preList = new ArrayList<Double>();
		double predValue = 0;
		// k comes from this target's tree, so outputValues must hold at least k neighbors.
		int k = treeList.get(target.getName()).getNumberOfNeighbors();
		for (int i = 0; i < k; i++) {
			int index = outputValues.getMinKValues().get(i).getCaseId();
			DataVal [] data = orginalData.get(index - 1);
			DataVal dt = data[targetId];
			if (target.isContinuous()) {
				if (isContMean) {
					sum += KNNDataPreparation.getDataVal(dt);
				} else if (isContMedian) {
					preList.add(KNNDataPreparation.getDataVal(dt));
				}
			} else {
				// Categories are encoded to indexes so the vote result can later be decoded by the
				// output code.
				preList.add(target.getEncoder().encode(dt));
			}
		}
		if (target.isContinuous()) {
			if (isContMean) {
				// The mean divides by the tree's k, so that count must match the neighbors in
				// outputValues. For example, neighbor targets 4, 6 and 11 give 21 / 3 = 7.
				predValue = sum / k;
			} else if (isContMedian) {
				double medianValue = 0;
				// Median example: 3, 9, 5 and 7 sort to 3, 5, 7, 9; number is 4, n is 2, and the
				// result is (5 + 7) / 2 = 6. For 2, 8 and 4, the sorted middle entry at index 1
				// gives 4.
				Collections.sort(preList);
				int number = preList.size();
				if (number % 2 == 0) {
					int n = (number / 2);
					medianValue = (preList.get(n-1) + preList.get(n)) / 2;
				} else {
					// number / 2 is already integer division, so floor does not change the index.
					int n = (int) Math.floor(number / 2);
					medianValue = preList.get(n);
				}
				predValue = medianValue;
			}
		} else {
			// Probabilities are computed from the same encoded list and k before the vote picks
			// the predicted index.
			probability = KNNUtiles.calculateProbability(preList,target,k);
			predValue = KNNUtiles.majorVote(preList);
		}
		return predValue;
	}

	/**
	 * Copies each predictor's value from its value index in the encoded record and returns null at
	 * the first missing value, so one missing predictor rejects the whole record.
	 */
	protected double[] convertRecordToPredictor(double[] record) {

		int i = 0;
		List<Variable> predictorList = getPredictors();
		double[] predictors = new double[predictorList.size()];
		for (Iterator<Variable> it = predictorList.iterator(); it.hasNext();) {
			Variable pred = it.next();
			int index = pred.getValueIndex();
			if (MissingValue.isMissing(record[index])) {
				return null;
			}
			predictors[i] = record[index];
			++i;
		}
		return predictors;
	}

	/**
	 * Order: count models, load training rows (which throws on fewer than two), set the rescale
	 * flag, then run one setup path. Returns true whenever no exception is thrown.
	 */
	@Override
	public boolean finishSetup() {
		numberOfModels = models.size();
		getOrginalTrainData();
		
		if (knnScoreSettings != null) {
			if (knnScoreSettings.getRescaleMethod() == RescaleMethod.Normalized) {
				bNeedReScale = true;
			}
		}		
		if (!isStandardPMML) {
			for (Map.Entry<String, SingleModel> model : models.entrySet()) {	
				SingleModel currentModel = model.getValue();
				finishNonStandardSetUp(currentModel);
				// After each model, inputVars is reset to all varList inputs, which later
				// single-model rescaling walks; target is left as the last model's target.
				inputVars = varList.getInputs();
			}
		} else {
			finishStandardSetUp();
		}
		return true;
	}

	/**
	 * Builds weights and compare functions from KNNInputs, defaulting to absDiff, selects mean or
	 * median, sets up the encoder and output record, and builds one tree for the target.
	 */
	private void finishStandardSetUp() {
		if (knnInputs != null) {
			List<KNNInput> inputList = knnInputs.getKnnInputs();
			int index = 0;
			for (KNNInput input : inputList) {
				varWeight.add(input.getFieldWeight());
				// The array is sized once, on the first input, to the full input count.
				if (compFuncs == null) {
					compFuncs = new KNNCompareFunctionType[inputList.size()];
				}
				KNNCompareFunctionType compFun = input.getCompareFunction();
				if (compFun != null) {
					compFuncs[index] = compFun;
				} else {
					compFuncs[index] = KNNCompareFunctionType.absDiff;
				}
				index++;
			}
		}
		// contScoringMethod must be non-null here; only the long constructor sets it.
		if (contScoringMethod.equals(KNNContScoringMethod.average)) {
			isContMean = true;
		}
		else if (contScoringMethod.equals(KNNContScoringMethod.median)) {
			isContMedian = true;
		}
		super.finishSetup();
		// Missing, outlier and factor-missing handling are all turned on before this handler is
		// passed to the encoder.
		missingOutlierHandler.setHandleMissing(true).setHandleOutlier(true).setHandleFactorMissing(true);
		encodedRecord = new EncodedRecord(getPossiblePredictors(), missingOutlierHandler);
		outputRecord = getOutputRecord();
		// Training data is prepared from the loaded rows and the current inputVars, so inputVars
		// must be set by now.
		KNNDataPreparation dataPrepare = new KNNDataPreparation(knnScoreSettings, varList, inputVars,orginalData);
		Map<Integer, double[]> trainData = dataPrepare.getTrainData();
		KNNKdTree tree = new KNNKdTree(varWeight, numberOfNeighbors, trainData, measure, knnScoreSettings, compFuncs);
		tree.buildKdTree();
		treeList.put(target.getName(), tree);
	}

	/**
	 * Sets the shared target and inputVars from the model, then reads its analysis options,
	 * weights, scoring method, mining function, compare functions and k before building that
	 * target's tree.
	 */
	private void finishNonStandardSetUp(SingleModel currentModel) {		
		target = currentModel.getTarget();
		inputVars = currentModel.getPredictors();
		getAnalysisOptions(target.getName());
		// Weights come from the model's importance or the specified weights; if none are
		// specified, each predictor gets weight 1.0.
		if (knnScoreSettings.isFeaWeight()) {
			varWeight = currentModel.getImportance();
		} else {
			varWeight = knnScoreSettings.getSpecifiedFeatureWeight();
			if (varWeight.size() == 0) {
				for (int i = 0; i < inputVars.size(); i++) {
					varWeight.add(1.0);
				}
			}
		}
		if (target.isContinuous()) {
			KNNContScoringMethod func = knnScoreSettings.getComputePredValFunc();
			if (func.equals(KNNContScoringMethod.mean)) {
				isContMean = true;
			} else if (func.equals(KNNContScoringMethod.median)) {
				isContMedian = true;
			}
		}
		// When no function was given, a categorical target means classification and any other
		// means regression.
		if (function == null || function == MiningFunction.unknown) {
			if (target.isCategorical()) {
				function = MiningFunction.classification;
			} else {
				function = MiningFunction.regression;
			}
		}
		for (int i = 0; i < inputVars.size(); i++){
			// The array is reallocated only when it is shorter than the predictor count; each slot
			// below that count is set to absDiff.
			if (compFuncs == null || compFuncs.length < inputVars.size()) {
				compFuncs = new KNNCompareFunctionType[inputVars.size()];
			}
			compFuncs[i] = KNNCompareFunctionType.absDiff;
		}
		// k is resolved after getAnalysisOptions, because automatic k reads "K" from those
		// options.
		numberOfNeighbors = getK();		
		boolean result = super.finishSetup();
		if (result && target != null && target.isCategorical()) {
			categories = ScoreUtils.getCategories(target);
		}
		missingOutlierHandler.setHandleMissing(true).setHandleOutlier(true).setHandleFactorMissing(true);
		encodedRecord = new EncodedRecord(getPossiblePredictors(), missingOutlierHandler);
		outputRecord = getOutputRecord();
		KNNDataPreparation dataPrepare = new KNNDataPreparation(knnScoreSettings, varList, inputVars,orginalData);
		Map<Integer, double[]> trainData = dataPrepare.getTrainData();
		KNNKdTree tree = new KNNKdTree(varWeight, numberOfNeighbors, trainData, measure, knnScoreSettings, compFuncs);
		tree.buildKdTree();
		treeList.put(target.getName(), tree);
	}

	@Override
	public ModelType getType() {
		return ModelType.NearestNeighborModel;
	}

	/**
	 * Regression gives KNN_REG; every other function, including null, gives KNN_CLS, so the
	 * initial value is always replaced.
	 */
	@Override
	public String getSubType() {
		String result = "KNN_NORESP";
        if (function == MiningFunction.regression) {
            result = "KNN_REG";
        } else {
            result = "KNN_CLS";
        }
        return result;
	}

@Override
	protected List<ScoreResultDescriptor> getPossibleResultDescriptors() {

		// The base class's list is used when it has one; otherwise this builds one in the same
		// order the output methods write fields.
		List<ScoreResultDescriptor> descriptors = super.getPossibleResultDescriptors();
		if (null == descriptors) {
			descriptors = new ArrayList<ScoreResultDescriptor>();
			for (Variable target : targets) {
				VariableStorage targetStorage = target.getStorage();
				if (settings.isOutputPrediction() || settings.isOutputAll()) {
					if (function == MiningFunction.regression) {
						descriptors.add(new ScoreResultDescriptor(ScoreResultType.PredictedValue, target.getName(),VariableStorage.Real));
					} else {
						descriptors.add(new ScoreResultDescriptor(ScoreResultType.PredictedValue, target.getName(),targetStorage));
					}					
				}

				if ((settings.isOutputProbability() || settings.isOutputAll()) && (MiningFunction.classification == function)) {
					String targetName = target.getName();
					// One probability descriptor per encoded category, labeled with the decoded
					// category value.
					int count = target.getEncoder().getNumOfCategories();

					for (int i = 0; i < count; i++) {
						descriptors.add(new ScoreResultDescriptor(ScoreResultType.Probability, targetName, targetStorage,target.getEncoder().decode(i)));
					}
				}

				if ((settings.isOutputConfidence()|| settings.isOutputAll()) && (MiningFunction.classification == function)) {
					descriptors.add(new ScoreResultDescriptor(ScoreResultType.Confidence, target.getName(), targetStorage));
				}
				// Each enabled neighbor column adds k descriptors; for example, k = 3 with ids and
				// distances gives 6.
				for (int id = 0; id < numberOfNeighbors; id++) {
					if (settings.isOutputNeighbor() || settings.isOutputAll()) {
						descriptors.add(new ScoreResultDescriptor(ScoreResultType.RecordId, target.getName(), VariableStorage.Integer));
					}
					if (settings.isCaseLabel() || settings.isOutputAll()) {
						if (knnScoreSettings.isUseCaseLabels()) {
							String labelVar = knnScoreSettings.getCaseLabelVar();
							if (labelVar != null) {
								descriptors.add(new ScoreResultDescriptor(ScoreResultType.EntityAffinity, target.getName(), VariableStorage.String));
							}
						}
					}
					if (settings.isOutputDistance() || settings.isOutputAll()) {
						descriptors.add(new ScoreResultDescriptor(ScoreResultType.EntityAffinity, target.getName(), VariableStorage.Real));
					}
				}				
			}
		}
		return descriptors;
	}	

	/**
	 * The standard path takes the inline table as is. Otherwise, columns of "originalData" that
	 * name a known variable are converted with BaseTranslator and stored at that variable's
	 * varList position. That position must be below the count of matched columns, which sizes each
	 * row.
	 */
	public void getOrginalTrainData() {
		if (isStandardPMML) {
			orginalData = instTrain.getInlineTable().getInlineTable();
		} else {
			SimpleTable sTable = getSimpleTable("originalData");
			Map<String,Integer> varIndex = new HashMap<String,Integer>();
			List<String> names = sTable.getNames();
			for (int index = 0; index < names.size(); index++) {
				String name = names.get(index);
				Variable var = varList.getVar(name);
				if (var != null) {
					varIndex.put(name, index);
				}
			}
			List<RowNode> rowList = sTable.getRowValues();
			for(RowNode row : rowList) {
				List<String> valueList = row.getRowValue();
				DataVal []data = new DataVal[varIndex.size()];
				for(String name : names) {
					Integer index = varIndex.get(name);
					// Columns that are not in varList are skipped.
					if (index == null) {
						continue;
					}
					String valStr = valueList.get(index);
					Variable var = varList.getVar(name); 
					DataVal dataVal = BaseTranslator.toDataVal(var, valStr);
					data[varList.indexOf(name)] = dataVal;
				}
				orginalData.add(data);
			}
		}
		
		// Fewer than two training rows is reported as a parse error; the zero-row and one-row
		// cases raise the same message.
		if (orginalData.size() == 0) {
			throw new ACException(ACMessages.PMML_PARSE_ERROR);
		}

		if (orginalData.size() == 1) {
            throw new ACException(ACMessages.PMML_PARSE_ERROR);
		}
	}

	/**
	 * The argument is the name under which the model was added. Only the first row of the model's
	 * "AnalysisOptions" table is read, with names matched to values by position, so the table must
	 * exist and hold at least one row.
	 */
	public void getAnalysisOptions(String modelName) {
		SingleModel model = getModel(modelName);
		SimpleTable sTable = model.getSimpleTable("AnalysisOptions");
		List<String> names = sTable.getNames();
		List<String> row = sTable.getRowValues().get(0).getRowValue();
		for(int i = 0; i < names.size(); i++){
			analysisOptions.put(names.get(i),row.get(i));
		}
	}

	public void setKnnInputs(KNNInputs inputs) {
		knnInputs = inputs;
	}

	public KNNInputs getKnnInputs() {
		return knnInputs;
	}

	public void setTrainingInstances(KNNTrainingInstances instTrain) {
		this.instTrain = instTrain;
	}

	public KNNTrainingInstances getTrainingInstances() {
		return instTrain;
	}

	public void setComparisonMeasure(KNNComparisonMeasure measure) {
		this.measure = measure;
	}

	public KNNComparisonMeasure getComparisonMeasure() {
		return measure;
	}

	public void addComplexTable(String name,ComplexTable complexTable) {
		this.complexTable.put(name,complexTable);
	}

	public ComplexTable getComplexTable(String name) {
		return complexTable.get(name);
	}

	public void addSimpleTable(String name, SimpleTable simpleTable) {
		this.simpleTable.put(name,simpleTable);
	}

	public SimpleTable getSimpleTable(String name) {
		return simpleTable.get(name);
	}

	/**
	 * The name must be a target variable name: it is appended to targets and keys both models and
	 * the tree later built for it. Adding a name twice adds the target twice but keeps only the
	 * last model.
	 */
	public void addModel(String name,SingleModel model) {
		if (targets == null) {
			targets = new ArrayList<Variable>();
		}
		targets.add(varList.getVar(name));
		models.put(name,model);
	}

	public SingleModel getModel(String name) {
		return models.get(name);
	}
	
	/**
	 * On the non-standard path, automatic k parses "K" from the analysis options, which throws
	 * NumberFormatException if it is absent or not an integer; otherwise the single K setting is
	 * used. The standard path returns the constructor's value.
	 */
	public int getK() {
		if (!isStandardPMML) {
			if (knnScoreSettings.isIsAutoK()) {
				String strValue = analysisOptions.get("K");
				numberOfNeighbors = Integer.parseInt(strValue);
			} else {
				numberOfNeighbors = knnScoreSettings.getSingleK();
			}
		}
		return numberOfNeighbors;
	}

}
