/*
 * Scores records with regression tables, as either a regression or a classification model.
 * finishSetup must succeed before score is called, because it makes up a target when none is set
 * and fills the caches that score reads: result descriptors, the missing-value flag, the null
 * prediction and the target name. score encodes the input and sums each table's intercept and
 * predictor terms. Regression transforms the first table's sum by the normalization method.
 * Classification maps each table's category to its raw sum and passes the map to the normalization
 * object for probabilities and the winning category. The prediction, probabilities and top
 * probability as confidence then build the output record.
 */
package com.qualara.ac.acpmml.model.regression;

import com.qualara.ac.acbase.collections.ArrayUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.MeasureLevel;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acmetadata.score.ScoreResultType;
import com.qualara.ac.acpmml.base.ScoreUtils;
import com.qualara.ac.acpmml.common.BasicScoreResult;
import com.qualara.ac.acpmml.common.MiningFunction;
import com.qualara.ac.acpmml.common.ModelType;
import com.qualara.ac.acpmml.common.OutputField;
import com.qualara.ac.acpmml.model.BaseModel;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.record.EncodedRecord;
import com.qualara.ac.acpmml.record.MissingOutlierHandler;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RegressionModel extends BaseModel implements Cloneable {
	@Override
	public RegressionModel clone() {
		try {
			// Only references are assigned after super.clone(), so the copy shares the
			// regressionTables list, the descriptor list and the normalization object with this
			// model; editing a table through one affects both.
			RegressionModel result = (RegressionModel) super.clone();
			result.regressionModelType = this.regressionModelType;
			if (this.normalization != null)
				result.normalization = this.normalization;
			result.normalizationMethod = this.normalizationMethod;
			result.regressionTables = this.regressionTables;
			result.scoreResultDescriptors = this.scoreResultDescriptors;

			return result;
		} catch (Exception e) {
			// Any failure while cloning is rethrown as an ACException carrying INTERNAL_ERROR.
			throw new ACException(e, ACMessages.INTERNAL_ERROR);
		}
	}

	public RegressionModel(ScoreModel parent) {
		super(parent);
	}

	public RegressionModel(String modelName, MiningFunction function,
			String algorithmName, RegressionModelType regressionModelType,
			String targetFiledName,
			RegressionNormalizationMethod normalizationMethod,
			ScoreModel parent) {
		super(parent);
		setFunctionName(function);
		setAlgorithmName(algorithmName);
		setRegressionModelType(regressionModelType);
		VarList vars = parent.getVarList();
		// The target is null when the parent's variable list has no variable of that name; it is
		// then not added, but it is still passed to the normalization lookup below.
		Variable target = vars.getVar(targetFiledName);
		if (null != target) {
			addTarget(target);
		}
		setNormalizationMethod(normalizationMethod);
		this.normalization = RegressionNormalizationMethod
				.getNormalizationFromName(normalizationMethod, target);
	}

	@Override
	public Variable getTarget() {
		// An embedded model with no target of its own borrows the parent's and stores it in
		// this.target, so later calls return it directly.
		if (this.isEmbeded && super.getTarget() == null && this.parent != null) {
			this.target = this.parent.getTarget();
		}
		return this.target;
	}

	@Override
	public List<ScoreResultDescriptor> getPossibleResultDescriptors() {
		List<ScoreResultDescriptor> result = super
				.getPossibleResultDescriptors();
		// Descriptors from the base class win and are stored as this model's result descriptors;
		// the settings are only consulted when the base class returns null.
		if (result != null) {
			setResultDescriptors(result);
		} else {
			result = new ArrayList<ScoreResultDescriptor>();
			MiningFunction function = getFunctionName();
			Variable target = getTarget();
			ScoreResultDescriptor descriptor = null;
			// The target is dereferenced here, so it must not be null; finishSetup makes one up
			// before it calls this method.
			if (settings.isOutputPrediction() || settings.isOutputAll()) {
				// predicted value
				descriptor = new ScoreResultDescriptor(
						ScoreResultType.PredictedValue, target.getName(),
						target.getStorage());
				descriptor.setStorage(target.getStorage());
				result.add(descriptor);
			}
			if (MiningFunction.classification == function) {
				// if it is a classification model
				if (settings.isOutputConfidence() || settings.isOutputAll()) {
					// confidence
					descriptor = new ScoreResultDescriptor(
							ScoreResultType.Confidence, target.getName(),
							target.getStorage());
					descriptor.setTag("confidence");
					result.add(descriptor);
				}
				if (settings.isOutputProbabilityCategory()
						|| settings.isOutputAll()) {
					// probabilities
					Encoder targetEncoder = this.target.getEncoder();
					int targetCategoryCount = targetEncoder
							.getNumOfCategories();
					// Adds one probability descriptor per target category, in encoder index order,
					// each keyed by the decoded value; three categories give indices 0, 1 and 2.
					for (int i = 0; i < targetCategoryCount; i++) {
						DataVal dv = targetEncoder.decode(i);
						descriptor = new ScoreResultDescriptor(
								ScoreResultType.Probability, target.getName(),
								target.getStorage(), dv);
						result.add(descriptor);
					}
				}
			}

		}
		return result;
	}

	@Override
	public boolean finishSetup() {
		// If target is null, then make up one.
		Variable target = getTarget();
		if (null == target) {
			// These defaults apply when no output PredictedValue field exists: a continuous,
			// real-valued target named "Survival".
			String expectedTargetName = "Survival";
			MeasureLevel level = MeasureLevel.Continuous;
			VariableStorage storage = VariableStorage.Real;

			if (null != this.output) {
				List<OutputField> predictedValueList = this.output
						.getFieldsByResultFeature(ScoreResultType.PredictedValue);
				// Only the first PredictedValue field is used, if the output holds any.
				if (!predictedValueList.isEmpty()) {
					OutputField predictedField = predictedValueList.get(0);
					expectedTargetName = predictedField.getName();
					level = predictedField.getMeasureLevel();
					storage = predictedField.getStorage();
				}
			}
			makeUpTarget(expectedTargetName, level, storage);
		}

		// The caches are only filled after the base setup succeeds; on failure they stay unset and
		// false is returned.
		if (super.finishSetup()) {
			this.scoreResultDescriptors = getPossibleResultDescriptors();
			boolean isHandleMissing = false;
			// Missing handling is switched on as soon as any predictor's encoder has a
			// missing-value replacement.
			for (Variable var : getPredictors()) {
				DataVal dataVal = var.getEncoder().getMissingValueReplacement();
				if (dataVal != null) {
					isHandleMissing = true;
					break;
				}
			}
			this.isHandleMissing = isHandleMissing;
			VariableStorage targetStorage = getTarget().getStorage();
			// An integer target still gets a real null value, because a regression prediction is
			// always built as a RealVal.
			if (VariableStorage.Integer == targetStorage) {
				this.nullPrediction = ScoreUtils.makeNullVal(VariableStorage.Real);
			} else {
				this.nullPrediction = ScoreUtils.makeNullVal(targetStorage);
			}
			this.targetName = getTarget().getName();
			// Every table is filtered once here, before any scoring.
			for (RegressionTable rt : this.regressionTables) {
				rt.filterInvalid();
			}
			return true;
		}
		return false;
	}

	@Override
	public Record score(Record inputRecord, boolean isEncoded) {
		// A fresh handler per call records whether this input held invalid values.
		MissingOutlierHandler missingOutlierHandler = new MissingOutlierHandler(inputVars, derivedVars ,isHandleMissing, isHandleOutlier , isHandleFactorMissing, isHandleInvalidValue);
		inputRecord = super.score(inputRecord, isEncoded, missingOutlierHandler);
		// Any invalid input value short-circuits to a record whose outputs are all missing.
		if (missingOutlierHandler.isHasInvalidValues()) {
			return getOutputRecordWihtMissingValue();
		}

		// get encoded record
		EncodedRecord encodedRecord = createEncoder(missingOutlierHandler);
		double[] encodedValues = encodedRecord.encode(inputRecord, isEncoded);
		double[] probabilities = null;
		MiningFunction functionName = getFunctionName();
		// The prediction starts as the null value, so a missing regression sum leaves it null
		// rather than failing.
		DataVal predicted = nullPrediction;
		RegressionNormalizationMethod method = getNormalizationMethod();
		double evaluation = Double.NaN;
		if (MiningFunction.regression == functionName) {
			// Regression reads only the first table; any further tables are ignored.
			RegressionTable regTable = regressionTables.get(0);
			evaluation = getEvaluationOfRegressionTable(encodedValues,
					regTable, method, false);
			if (!MissingValue.isMissing(evaluation)) {
				predicted = new RealVal(evaluation);
			}
		} else if (MiningFunction.classification == functionName) {
			// LinkedHashMap keeps table order; if two tables share a category, the later sum
			// overwrites the earlier one but keeps its position.
			Map<Double, Double> categoryToEvaluation = new LinkedHashMap<Double, Double>();
			for (RegressionTable regTable : regressionTables) {
				double targetCategory = regTable.getTargetCategory();
				evaluation = getEvaluationOfRegressionTable(encodedValues,
						regTable, method, true);
				categoryToEvaluation.put(targetCategory, evaluation);
				// One missing sum makes the whole output missing, even if other tables scored.
				if (MissingValue.isMissing(evaluation))
					return getOutputRecordWihtMissingValue();
			}
			// deal with the special case when regressionTables' size == 2 and
			// normalizationMethod is None
			if (regressionTables.size() == 2
					&& method == RegressionNormalizationMethod.none) {
				// With two tables and no normalization, the two sums are forced to add up to 1
				// before probabilities are computed.
				double targetCategory0 = regressionTables.get(0)
						.getTargetCategory();
				double targetCategory1 = regressionTables.get(1)
						.getTargetCategory();
				double value0 = categoryToEvaluation.get(targetCategory0);
				double value1 = categoryToEvaluation.get(targetCategory1);
				// 1. one value is in (0, 1), the other's value will be set
				// to 1 - x
				if (value0 > 0 && value0 < 1) {
					// For example, value0 = 0.3 sets the second category to 0.7 whatever value1
					// was; value0 = 1 and value1 = 0.2 skip this branch and set the first category
					// to 0.8.
					categoryToEvaluation.put(targetCategory1, 1 - value0);
				} else if (value1 > 0 && value1 < 1) {
					categoryToEvaluation.put(targetCategory0, 1 - value1);
				}
				// 2. neither value is in (0, 1): clamp the first one.
				else {
					// For example, value0 = 1.4 clamps to 1 and the second category gets 0; value0
					// = -0.5 gives 0 and 1.
					if (value0 < 0)
						value0 = 0;
					else if (value0 > 1)
						value0 = 1;
					categoryToEvaluation.put(targetCategory0, value0);
					categoryToEvaluation.put(targetCategory1, 1 - value0);
				}
			}
			probabilities = normalization.getProbabilities(target,
					categoryToEvaluation);
			predicted = normalization
					.getCategoryWithMaxProbability(probabilities);
		}
		// get confidence
		double confidence = Double.NaN;
		if (probabilities != null && probabilities.length != 0) {
			// A maximum of -Double.MAX_VALUE is treated as no usable probability and turned into
			// NaN.
			confidence = ArrayUtils.max(probabilities);
			if (confidence == -Double.MAX_VALUE) {
				confidence = Double.NaN;
			}
		}
		// get score result
		BasicScoreResult bsr = new BasicScoreResult();
		bsr.setPredictedValueOfTarget(targetName, predicted);
		// For regression the probabilities are null and the confidence stays NaN.
		bsr.setCategoryProbabilityOfTarget(targetName, probabilities);
		bsr.setPredictedConfidenceOfTarget(targetName, confidence);

		return getScoreRecord(inputRecord, bsr);
	}

	@Override
	public ModelType getType() {
		return ModelType.RegressionModel;
	}

	@Override
	public String getSubType() {
		// Any mining function other than regression or classification yields an empty subtype.
		String subType = "";
		if (this.functionName == MiningFunction.regression)
			subType = "REG_REG";
		else if (this.functionName == MiningFunction.classification)
			subType = "REG_CLS";
		return subType;
	}

	public RegressionModelType getRegressionModelType() {
		return regressionModelType;
	}

	public void setRegressionModelType(RegressionModelType modelType) {
		this.regressionModelType = modelType;
	}

	public RegressionNormalizationMethod getNormalizationMethod() {
		return normalizationMethod;
	}

	public void setNormalizationMethod(
			RegressionNormalizationMethod normalizationMethod) {
		this.normalizationMethod = normalizationMethod;
	}

	public List<RegressionTable> getRegressionTables() {
		return regressionTables;
	}

	/**
	 * Sums the intercept and every predictor term; for example, intercept 1.5 with terms 2 and
	 * -0.5 gives 3.0, which logit and softmax map to 1/(1+e^-3) ≈ 0.953 and exp maps to e^3 ≈
	 * 20.09. Classification and missing sums skip the transform, and an unlisted method yields a
	 * missing value.
	 */
	private static double getEvaluationOfRegressionTable(
			double[] encodedInputRecord, RegressionTable regTable,
			RegressionNormalizationMethod method, boolean isClassfication) {
		double intercept = regTable.getIntercept();
		List<Predictor> predictors = regTable.getPredictors();
		double predictedVal = intercept;
		for (Predictor p : predictors) {
			double temp = p.getEvaluation(encodedInputRecord, isClassfication);
			predictedVal += temp;
		}
		if (!MissingValue.isMissing(predictedVal) && !isClassfication) {
			switch (method) {
			case none:
				break;
			case softmax:
			case logit:
				predictedVal = 1.0 / (1.0 + Math.exp(-1.0 * predictedVal));
				break;
			case exp:
				predictedVal = Math.exp(predictedVal);
				break;
			default:
				predictedVal = MissingValue.getMissing();
				break;
			}
		}
		return predictedVal;
	}

	public RegressionNormalization getNormalization() {
		return normalization;
	}

	public void setNormalization(RegressionNormalization normalization) {
		this.normalization = normalization;
	}

	public boolean isEmbeded() {
		return isEmbeded;
	}

	public void setEmbeded(boolean isEmbeded) {
		this.isEmbeded = isEmbeded;
	}

	private RegressionModelType regressionModelType = RegressionModelType.unknown;
	private RegressionNormalization normalization = null;
	private RegressionNormalizationMethod normalizationMethod = RegressionNormalizationMethod.none;

	/**
	 * One table per target category for classification; regression uses index 0.
	 */
	private List<RegressionTable> regressionTables = new ArrayList<RegressionTable>();
	/**
	 * Filled by finishSetup from getPossibleResultDescriptors.
	 */
	List<ScoreResultDescriptor> scoreResultDescriptors = null;
	/**
	 * When set, getTarget falls back to the parent's target.
	 */
	boolean isEmbeded;
	/**
	 * Returned as the prediction when no value can be computed; set by finishSetup.
	 */
	DataVal nullPrediction = null;
	/**
	 * Cached by finishSetup and used as the key for every score result.
	 */
	String targetName;
}
