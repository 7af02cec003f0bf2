/*
 * Scores a record with a multinomial logistic model. The predictors become a design row, each
 * non-reference category gets a linear score from its own coefficient row, and a softmax over
 * these scores yields the category probabilities. getXVector builds that row either by the
 * parameter-to-predictor matrix expansion or, when contrast matrices are present, as one dense
 * entry per parameter. finishSetup must succeed first, since it sizes the row buffers and the
 * per-category y and probability arrays that score overwrites on each call.
 */
package com.qualara.ac.acpmml.model.generalregression;

import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acmetadata.score.ScoreResultType;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.ac.acregres.RegrParameter;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.math.matrix.DenseRectMatrix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public class MultinomialLogisticModel extends MultinomialModel {
    /**
     * Returns the copyright.
     */
    @Override
    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }

    private static final Logger LOGGER = Logger.getLogger(MultinomialLogisticModel.class);

    public MultinomialLogisticModel(ScoreModel other) {
        super(other);
    }

    /**
     * Fills indexes_X/values_X and returns false only when the matrix expansion fails. In the
     * contrast branch, entry i belongs to parameter i and starts at 1.0. For each factor it is
     * multiplied by the contrast element whose row is the input category and whose column is the
     * parameter's category, both found as their 1-based index in factorToCategoryIndicesMap minus
     * one. For each covariate it is multiplied by c^r.
     */
    @Override
    protected boolean getXVector(double[] Inputpredictors) {
        if (null == this.contrastMatricesMap) {
            if (!ppMatrix.expandRowX(Inputpredictors, indexes_X, values_X)) {
                LOGGER.error("Scoring for multinomialLogisticModel : ExpandRowX() return false!");
                return false;
            }
        } else {
            List<Variable> predictors = this.getPredictors();
            ArrayList<RegrParameter> regParamVec = ppMatrix.getParameters();
            for (int i = 0; i < this.parameterCount; i++) {
                RegrParameter regParam = regParamVec.get(i);
                ArrayList<Integer> factors = regParam.getFactors();
                ArrayList<Integer> covariates = regParam.getCovariates();
                indexes_X[i] = i;
                values_X[i] = 1.0;
                if (null != factors && 0 < factors.size()) {
                    /*
                     * For each factor, multiply by the contrast matrix entry
                     * for the input category and the parameter's category
                     */
                    for (int j = 0; j < factors.size(); j++) {
                        int factorIndex = factors.get(j);
                        HashMap<DataVal, Integer> categoryToIndecesMap = null;
                        // When factorToCategoryIndicesMap is null the factor terms are skipped,
                        // and the entry keeps 1.0 before the covariates are applied.
                        if (null != factorToCategoryIndicesMap) {
                            categoryToIndecesMap = factorToCategoryIndicesMap.get(factorIndex);

                            // The predictor holds an encoded category index; decoding it gives the
                            // value used as the map key.
                            double v = Inputpredictors[factorIndex];
                            Variable factor = predictors.get(factorIndex);
                            DataVal decodedV = factor.getEncoder().decode((int) v);
                            int row = categoryToIndecesMap.get(decodedV) - 1;
                            v = regParam.getFactorCategories().get(j);
                            decodedV = factor.getEncoder().decode((int) v);
                            int col = categoryToIndecesMap.get(decodedV) - 1;
                            DenseRectMatrix contrastMatrix = contrastMatricesMap.get(factorIndex);
                            values_X[i] *= contrastMatrix.getElem(row, col);
                        }
                    }
                }

                if (null != covariates && 0 < covariates.size()) {
                    for (int j = 0; j < covariates.size(); j++) {
                        int covariatesIndex = covariates.get(j);
                        double c = Inputpredictors[covariatesIndex];
                        // The covariate is raised to its multiplicity; e.g. value 2 with
                        // multiplicity 3 multiplies the entry by 8.
                        int r = regParam.getCovMultiplicities().get(j);
                        indexes_X[i] = i;
                        values_X[i] *= Math.pow(c, r);
                    }
                }
            }
        }

        return true;
    }

    @Override
    public Record score(Record inputRecord, boolean isEncoded) {

        // This count bounds every per-category loop below and must agree with the sizes of y,
        // probability and betaArray.
        int targetCategoryCount = getTargetCategoryCount();

        double[] record = encodedRecord.encode(inputRecord, isEncoded);

        double[] Inputpredictors = convertRecordToPredictor(record);
        if (null == Inputpredictors) {
            LOGGER.error("Scoring for multinomialLogisticModel : fail to convert input record to predictors.");
            return getOutputRecordWihtMissingValue();
        }

        if (!getXVector(Inputpredictors)) {
            LOGGER.error("Scoring for multinomialLogisticModel : getXVector() return false!");
            return getOutputRecordWihtMissingValue();
        }

        int k = -1;
        // The category whose coefficient row is null is the reference; fixing its score at 0
        // measures every other category against it.
        for (int j = 0; j < targetCategoryCount; j++) {

            // Is the reference category
            if (null == betaArray[j]) {
                k = j;
            } else {
                y[j] = XMultiplyBeta(indexes_X, values_X, betaArray[j]);
            }
        }
        y[k] = 0.0; // Set y for reference category to zero

        double sumExp = 0.0, temp = 0.0, maxProbability = 0.0;
        int predictedValue = -1;
        boolean gotProbTag = false;

        // Each probability is computed as 1 / sum_i exp(y_i - y_j), which equals exp(y_j) / sum
        // exp(y_i) but only exponentiates differences. E.g. y = {0, ln 3} gives 1/(1+3) = 0.25 and
        // 1/(1/3+1) = 0.75.
        for (int j = 0; j < targetCategoryCount; j++) {
            sumExp = 0.0;
            gotProbTag = false;
            for (int i = 0; i < targetCategoryCount; i++) {
                temp = y[i] - y[j];
                if (temp > 700.0) { // Too big
                    // A difference above 700 puts exp near the top of the double range and makes
                    // this category's share negligible, so its probability is taken as 0 without
                    // finishing the sum.
                    probability[j] = 0.0;
                    if (maxProbability < probability[j]) {
                        maxProbability = probability[j];
                        predictedValue = j;
                    }
                    gotProbTag = true;
                    break;
                }
                sumExp = sumExp + Math.exp(temp);
            }
            if (!gotProbTag) {
                probability[j] = 1.0 / sumExp;
                // The comparison is strict, so on equal probabilities the lower category index
                // stays predicted. The category with the largest score has a sum between 1 and the
                // category count, so some probability is positive and a prediction is always
                // chosen.
                if (maxProbability < probability[j]) {
                    maxProbability = probability[j];
                    predictedValue = j;
                }
            }
        }

        int fieldIndex = 0;
        OutputRecord outputRecord = getOutputRecord();
        if (settings.isPrediction() || settings.isOutputAll()) {
            Variable target = this.getTarget();
            Encoder targetEncoder = target.getEncoder();
            DataVal predicted = targetEncoder.decode(predictedValue);
            outputRecord.setField(fieldIndex++, predicted);
        }

        if (settings.isConfidence() || settings.isOutputAll()) {
            outputRecord.setField(fieldIndex++, maxProbability);
        }

        // One probability field per category in encoder index order, matching the descriptors.
        if (settings.isProbabilityCategory() || settings.isOutputAll()) {
            for (int category = 0; category < targetCategoryCount; category++) {
                outputRecord.setField(fieldIndex++, probability[category]);
            }
        }

        return outputRecord;
    }

    @Override
    protected List<ScoreResultDescriptor> getPossibleResultDescriptors() {
        List<ScoreResultDescriptor> descriptors = new ArrayList<ScoreResultDescriptor>();

        String targetName = target.getName();
        VariableStorage targetStorage = target.getStorage();
        Encoder targetEncoder = target.getEncoder();

        if (settings.isPrediction() || settings.isOutputAll()) {
            descriptors.add(new ScoreResultDescriptor(ScoreResultType.PredictedValue, targetName,
                    targetStorage));
        }

        if (settings.isConfidence() || settings.isOutputAll()) {
            descriptors.add(new ScoreResultDescriptor(ScoreResultType.Confidence,
                    targetName, VariableStorage.Real));
        }

        if (settings.isProbabilityCategory() || settings.isOutputAll()) {
            int targetCategoryCount = getTargetCategoryCount();

            for (int i = 0; i < targetCategoryCount; i++) {
                DataVal dv = targetEncoder.decode(i);
                descriptors.add(new ScoreResultDescriptor(ScoreResultType.Probability, targetName, VariableStorage.Real, dv));
            }
        }

        return descriptors;
    }

    @Override
    public boolean finishSetup() {
        if (super.finishSetup()) {
            int size = -1;
            // With contrast matrices the design row is dense with one entry per parameter;
            // otherwise it has one slot per effect of the parameter-to-predictor matrix.
            if (null != this.contrastMatricesMap) {
                size = this.parameterCount;
            } else {
                size = this.getPPMatrix().getNEffects();
            }

            indexes_X = new int[size];
            values_X = new double[size];

            int targetCategoryCount = getTargetCategoryCount();
            probability = new double[targetCategoryCount];
            y = new double[targetCategoryCount];

            return true;
        } else {
            return false;
        }
    }

    @Override
    public int getTargetCategoryCount() {
        // score reads betaArray[j] for every category j below this count, so betaArray needs at
        // least this many rows. Without a value list the count is one more than the encoder's
        // category count.
        int targetCategoryCount = 0;
        Variable target = this.getTarget();
        Encoder targetEncoder = target.getEncoder();

        if (targetEncoder.hasValueList()) {
            targetCategoryCount = targetEncoder.getNumOfCategories();
        } else {
            targetCategoryCount = targetEncoder.getNumOfCategories() + 1;
        }

        return targetCategoryCount;
    }

    @Override
    public String getSubType() {
        return "MLR";
    }
}
