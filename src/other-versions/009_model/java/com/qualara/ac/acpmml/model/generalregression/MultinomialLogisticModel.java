/*
 * Scores a record with a multinomial logistic regression. score turns the record into predictor
 * values and an effect vector and multiplies that vector with each category's beta row. The
 * category with the highest score is the prediction, and the scores become probabilities through
 * an overflow-guarded softmax; for a binomial target a cutoff may replace the prediction.
 * finishSetup must succeed first, since it fixes nEffectSize, the length of the effect vector.
 * getPossibleResultDescriptors lists the output fields the settings request, and getSubType labels
 * the model MLR or BLR from its name.
 */
package com.qualara.ac.acpmml.model.generalregression;

import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acmetadata.score.ScoreResultType;
import com.qualara.ac.acpmml.common.BasicScoreResult;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.settings.ConfidencePolicy;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public class MultinomialLogisticModel extends MultinomialModel {
    private static final Logger LOGGER = Logger.getLogger(MultinomialLogisticModel.class);

    /**
     * the largest number which can be passed to Math.exp()
     */
    public static final double MaxExpArg = 1023 * Math.log(2.0);

    public static String subType_MLR = "MLR"; // sub type of multinomial models
    public static String subType_BLR = "BLR"; // sub type of binomial models
    public static String strXContrastLogistic = "x-contrastLogistic";

    /**
     * @param src
     *            the pmml model model reader
     */
    public MultinomialLogisticModel(ScoreModel src) {
        super(src);
    }

    /**
     * @see com.qualara.ac.acpmml.model.ScoreModel#score(com.qualara.datarecord.Record,
     *      boolean)
     */
    @Override
    public Record score(Record inputRecord, boolean isEncoded) {
        // The count is read before super.score, whose returned record replaces the input for every
        // later step and for the final output.
        int targetCategoryCount = getTargetCategoryCount(); //
        inputRecord = super.score(inputRecord, isEncoded);

        double y[], p[];
        // get input predictor values
        double[] predictors = convertRecordToPredictor(inputRecord, true, null);
        if (null == predictors) {
            return getOutputRecordWihtMissingValue();
        }

        // get the X vector
        int[] indexes_X = new int[nEffectSize];
        double[] values_X = new double[nEffectSize];
        p = new double[targetCategoryCount];
        y = new double[targetCategoryCount];

        if (!getXVector(predictors, indexes_X, values_X)) {
            return getOutputRecordWihtMissingValue();
        }

        // get the result
        int k = -1;
        // A category with a null beta row is the reference and scores 0. For example, with three
        // categories and betaArray[2] null, y becomes [x·b0, x·b1, 0]; if several rows are null, k
        // ends at the last one.
        for (int j = 0; j < targetCategoryCount; j++) {
            if (null == betaArray[j]) {
                k = j;
            } else {
                y[j] = GeneralRegressionModel.XMultiplyBeta(indexes_X, values_X, betaArray[j]);
            }
        }
        if (k != -1) {
            y[k] = 0.0;
        }

        // prepare the output record
        int fieldIndex = 0;
        getOutputRecord();

        // find the index of maximum input value
        int pred_y = 0;
        // The strict comparison keeps the first index on ties: y = [1.2, 3.0, 3.0] gives pred_y =
        // 1.
        double max = y[0];
        for (int j = 1; j < targetCategoryCount; j++) {
            if (max < y[j]) {
                max = y[j];
                pred_y = j;
            }
        }

        Variable target = getTarget();
        Encoder targetEncoder = target.getEncoder();
        // decode the maximum value as predicted value
        DataVal predicted = targetEncoder.decode(pred_y);
        // convert the results to probability
        double ssum = 0.0;
        double[] s = new double[targetCategoryCount];
        // Subtracting max leaves every ratio exp(y[i])/ssum unchanged but brings the largest
        // exponent to 0. For example, y = [800, 790] becomes [0, -10], so s = [1, about 4.54e-5].
        if (max > MaxExpArg) {
            for (int i = 0; i < targetCategoryCount; i++) {
                y[i] -= max;
            }
        }
        for (int i = 0; i < targetCategoryCount; i++) {
            // Scores below -MaxExpArg count as 0 and are never passed to Math.exp.
            if (y[i] < -MaxExpArg) {
                s[i] = 0.0;
            } else {
                s[i] = Math.exp(y[i]);
            }
            ssum += s[i];
        }
        // noraml the convert result
        for (int i = 0; i < targetCategoryCount; i++) {
            // Without clamping, p[i] = s[i]/ssum; for example, y = [0, ln 3] gives s = [1, 3],
            // ssum = 4 and p = [0.25, 0.75].
            if (s[i] <= Math.exp(-MaxExpArg)) {
                p[i] = 0.0;
            } else if (s[i] >= Math.exp(MaxExpArg)) {
                p[i] = 1.0;
            } else {
                p[i] = s[i] / ssum;
            }
        }

        // get the result for binomial condition
        int targetRef = getTargetReferenceCategory();
        // Only the reference category's probability is compared with the cutoff. Example: with
        // targetRef = 1 and a cutoff of 0.5, p = [0.4, 0.6] predicts index 1, while p = [0.7, 0.3]
        // predicts index 0, the other of indexes 0 and 1.
        if (targetRef != -1) {
            // the PMML is binomial condition
            double t = p[targetRef];
            // get the cutoff value
            double cutoff = getCutoff();
            if (!MissingValue.isMissing(cutoff)) {
                // cutoff is a valid value
                if (t > cutoff) {
                    predicted = targetEncoder.decode(targetRef);
                    pred_y = targetRef;
                } else {
                    if (0 == targetRef) {
                        pred_y = 1;
                    } else {
                        pred_y = 0;
                    }
                    predicted = targetEncoder.decode(pred_y);
                }
            } // else we won't change the result
        } // else the condition is multinomial

        // Confidence is the probability of the final prediction, which after a cutoff override
        // need not be the largest. Under the onIncrease policy the helper gets a copy, so p stays
        // intact for the category probabilities set below.
        double confidence = p[pred_y];
        if (settings.getConfidencePolicy() == ConfidencePolicy.onIncrease) {
            double[] probs = Arrays.copyOf(p, p.length);
            confidence = GeneralRegressionModel.getConfidenceOnIncrease(probs);
        }
        String targetName = getTarget().getName();
        BasicScoreResult bsr = new BasicScoreResult();
        bsr.setPredictedValueOfTarget(targetName, predicted);
        bsr.setPredictedConfidenceOfTarget(targetName, confidence);
        bsr.setCategoryProbabilityOfTarget(targetName, p);

        return getScoreRecord(inputRecord, bsr);
    }

    @Override
    protected List<ScoreResultDescriptor> getPossibleResultDescriptors() {
        // The list is built here only when the superclass returns null; any other list comes back
        // unchanged. Entries are added in this order: predicted value, confidence, probability,
        // then one probability per category, each when its setting or outputAll is on.
        List<ScoreResultDescriptor> descriptors = super.getPossibleResultDescriptors();
        if (null == descriptors) {
            descriptors = new ArrayList<ScoreResultDescriptor>();
            ScoreResultDescriptor srd = null;
            String targetName = target.getName();
            VariableStorage targetStorage = target.getStorage();
            Encoder targetEncoder = target.getEncoder();

            // Predict Value
            if (settings.isOutputPrediction() || settings.isOutputAll()) {
                srd = new ScoreResultDescriptor(ScoreResultType.PredictedValue,// type
                        targetName,// name
                        targetStorage);// storage
                srd.setStorage(getTarget().getStorage());
                descriptors.add(srd);
            }

            // get the confidence
            if (settings.isOutputConfidence() || settings.isOutputAll()) {
                ScoreResultDescriptor des = new ScoreResultDescriptor(ScoreResultType.Confidence,// type
                        targetName,// target name
                        targetStorage);// type of target
                des.setStorage(VariableStorage.Real);
                des.setTag("confidence");
                descriptors.add(des);
            }

            // output the probability
            if (settings.isOutputProbability() || settings.isOutputAll()) {
                ScoreResultDescriptor des = new ScoreResultDescriptor(ScoreResultType.Probability,// type
                        targetName,// target name
                        targetStorage);// type of target
                des.setStorage(VariableStorage.Real);
                des.setLabel("Predicted Probability");
                descriptors.add(des);
            }

            // output the category probability
            if (settings.isOutputProbabilityCategory() || settings.isOutputAll()) {
                int targetCategoryCount = getTargetCategoryCount();
                // Each category index from 0 upward gets a descriptor tagged with its decoded
                // value, the same index-to-value mapping that score uses for the prediction.
                for (int i = 0; i < targetCategoryCount; i++) {
                    DataVal dv = targetEncoder.decode(i);
                    ScoreResultDescriptor des = new ScoreResultDescriptor(ScoreResultType.Probability,// type
                            targetName,// target name
                            targetStorage,// type of target
                            dv);// category value
                    des.setStorage(VariableStorage.Real);
                    descriptors.add(des);
                }
            }
        }
        return descriptors;
    }

    /**
     * Sets the effect size once the base setup has succeeded.
     *
     * @see com.qualara.ac.acpmml.model.generalregression.GeneralRegressionModel#finishSetup()
     */
    @Override
    public boolean finishSetup() {
        // If the base setup fails, false is returned and nEffectSize keeps its old value. With
        // contrast matrices the effect vector has parameterCount entries; otherwise its length is
        // the PPMatrix effect count.
        if (super.finishSetup()) {
            nEffectSize = -1;
            if (null != contrastMatricesMap) {
                nEffectSize = parameterCount;
            } else {
                nEffectSize = getPPMatrix().getNEffects();
            }

            // get the target category count
            getTargetCategoryCount();
            return true;
        } else {
            return false;
        }
    }

    /*
     * @see com.qualara.ac.acpmml.model.generalregression.MultinomialModel#getTargetCategoryCount()
     */
    @Override
    public int getTargetCategoryCount() {
        // The count is recomputed from the encoder on each call; for example, an encoder without a
        // value list that reports 2 categories gives 3.
        int targetCategoryCount = 0;
        Encoder targetEncoder = getTarget().getEncoder();
        if (targetEncoder.hasValueList()) {
            // use the number of categories in the value list
            targetCategoryCount = targetEncoder.getNumOfCategories();
        } else {
            // no value list: one category more than the encoder reports
            targetCategoryCount = targetEncoder.getNumOfCategories() + 1;
        }
        return targetCategoryCount;
    }

    /*
     * @see com.qualara.ac.acpmml.model.generalregression.GeneralRegressionModel#getSubType()
     */
    @Override
    public String getSubType() {
        // Only a model name exactly equal to x-contrastLogistic gives BLR; a null name or any
        // other name gives MLR.
        String subType = subType_MLR;
        String modelName = getModelName();
        if (null != modelName && modelName.equals(strXContrastLogistic)) {
            subType = subType_BLR;
        }
        return subType;
    }
}
