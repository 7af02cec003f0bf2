/*
 * Scores one record with a generalized linear model. The record is encoded, turned into predictors
 * and expanded into a sparse design row. That row is multiplied by the single coefficient row, an
 * offset is added, the inverse link is applied and the result is scaled by a trials count. For a
 * binomial distribution the mean becomes a two-category probability pair with a prediction and a
 * confidence; otherwise the mean and an optional standard error are written. finishSetup must
 * succeed before score, because it sizes the indexes_X/values_X buffers that every score call
 * overwrites, and getPossibleResultDescriptors lists the output fields in the order score fills
 * them.
 */
package com.qualara.ac.acpmml.model.generalregression;

import com.qualara.ac.acbase.ACUtils;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acmetadata.score.ScoreResultType;
import com.qualara.ac.acpmml.common.ModelType;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.ac.acregres.DistributionType;
import com.qualara.ac.acregres.LinkFunctionType;
import com.qualara.ac.acregres.linkfunctions.LinkFunction;
import com.qualara.ac.acregres.linkfunctions.LinkFunctionFactory;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public class GeneralizedLinearModel extends GeneralRegressionModel {

    /**
     * Returns the copyright.
     */
    @Override
    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }
    private static final Logger LOGGER = Logger.getLogger(GeneralizedLinearModel.class);
    protected LinkFunctionType linkFuncType;
    protected double linkParameter;
    /**
     * Position in the predictor list of the variable holding per-record trial counts; score reads
     * it only when useTrialsVariable is set.
     */
    protected int trialsVariableIndex = -1;
    protected boolean useTrialsVariable = false;
    /**
     * Constant trials count; when useTrialsValue is set it overrides the per-record trials
     * variable.
     */
    protected int trialsValue;
    protected boolean useTrialsValue = false;
    protected DistributionType distributionType;
    protected double distParameter;
    /**
     * Position in the predictor list of the variable holding a per-record offset; score reads it
     * only when useOffsetVariable is set.
     */
    protected int offsetVariableIndex;
    protected boolean useOffsetVariable = false;
    protected double offsetValue;
    protected boolean useOffsetValue = false;
    /**
     * Chooses which of the two binomial categories receives the model mean: true puts it at index
     * 1 and the complement at index 0, false does the reverse.
     */
    boolean targetCategoryTag = false;

    public GeneralizedLinearModel(ScoreModel other) {
        super(other);
    }

    @Override
    public Record score(Record inputRecord, boolean isEncoded) {

        // The encoded numeric array feeds the predictors, while the offset and trials values below
        // are read from the raw input record by each variable's value index.
        double[] record = encodedRecord.encode(inputRecord, isEncoded);

        double result = Double.NaN;
        List<Variable> predictorList = this.getPredictors();

        double[] predictors = convertRecordToPredictor(record);
        // A record that can't be converted, or a row that can't be expanded, yields the output
        // record with missing values instead of a partial result.
        if (null == predictors) {
            LOGGER.error("Scoring for generalizedLinearModel : fail to convert input record to predictors.");
            return getOutputRecordWihtMissingValue();
        }

        if (!ppMatrix.expandRowX(predictors, indexes_X, values_X)) {
            LOGGER.error("Scoring for generalizedLinearModel : ExpandRowX() return false!.");
            return getOutputRecordWihtMissingValue();
        }


        // The offset defaults to 0; when both flags are set, the constant offsetValue wins because
        // it is assigned last.
        double a = 0.0;
        if (useOffsetVariable) {
            Variable offsetVariable = predictorList.get(offsetVariableIndex);
            int valueIndex = offsetVariable.getValueIndex();
            DataVal offset = inputRecord.getField(valueIndex);
            a = ACUtils.doubleValue(offset);
        }
        if (useOffsetValue) {
            a = offsetValue;
        }

        // The trials count defaults to 1, so the mean is left unscaled; as with the offset, a
        // constant trialsValue overrides the variable.
        double b = 1.0;
        if (useTrialsVariable) {
            Variable trialsVariable = predictorList.get(trialsVariableIndex);
            int valueIndex = trialsVariable.getValueIndex();
            DataVal trials = inputRecord.getField(valueIndex);
            b = ACUtils.doubleValue(trials);
        }
        if (useTrialsValue) {
            b = trialsValue;
        }

        // Parameter handed to the link function: the distribution parameter for a negative
        // binomial link paired with a negative binomial distribution, the link parameter for power
        // and odds-power links, and 0 otherwise.
        double linkParam = 0.0;
        if (LinkFunctionType.NEG_BINOMIAL == linkFuncType
                && DistributionType.NEG_BINOMIAL == distributionType) {
            linkParam = distParameter;
        }
        if (LinkFunctionType.ODDS_POWER == linkFuncType
                || LinkFunctionType.POWER == linkFuncType) {
            linkParam = linkParameter;
        }

        // Linear predictor from the one coefficient row betaArray[0]; e.g. x·beta = 0.4 with
        // offset 0.1 gives y = 0.5, and the mean is the inverse link of 0.5 times the trials
        // count.
        double y = XMultiplyBeta(indexes_X, values_X, betaArray[0]);
        y += a;
        LinkFunction linkfunction = LinkFunctionFactory.createLinkFunction(linkFuncType, linkParam);
        result = linkfunction.getInverseValue(y) * b;

        double[] probabilities = new double[2];
        int predictedCategoryIndex = 0;

        // Outside the binomial case both probabilities stay 0, so predictedCategoryIndex stays 0
        // and neither value is written. Example: result 0.7 with targetCategoryTag true gives
        // {0.3, 0.7} and index 1; a tie keeps index 0.
        if (DistributionType.BINOMIAL == getDistributionType()) {
            if (targetCategoryTag) {
                probabilities[1] = result;
                probabilities[0] = 1 - result;
            } else {
                probabilities[0] = result;
                probabilities[1] = 1 - result;
            }
        }

        if (probabilities[1] > probabilities[0]) {
            predictedCategoryIndex = 1;
        }

        OutputRecord outputRecord = getOutputRecord();
        int index = 0;

        // When prediction output is on, the first field is the decoded category for binomial
        // targets and the unconverted mean otherwise.
        if ((settings.isPrediction() || settings.isOutputAll()) && DistributionType.BINOMIAL
                == this.getDistributionType()) {

            // The category index 0 or 1 is mapped back to the target's own value through its
            // encoder.
            Encoder encoder = target.getEncoder();

            DataVal predictedVal = encoder.decode(predictedCategoryIndex);
            outputRecord.setField(index++, predictedVal);
        } else if (settings.isPrediction() || settings.isOutputAll()) {
            outputRecord.setField(index++, result);
        }
        // Confidence is the probability of the chosen category, and it is written only for
        // binomial models.
        if (settings.isConfidence() || settings.isOutputAll()) {
            if (DistributionType.BINOMIAL
                    == this.getDistributionType()) {
                outputRecord.setField(index++, probabilities[predictedCategoryIndex]);
            }
        }
        if ((settings.isProbability() || settings.isOutputAll()) && DistributionType.BINOMIAL
                == this.getDistributionType()) {
            outputRecord.setField(index++, probabilities[0]);
            outputRecord.setField(index++, probabilities[1]);
        }

        //If the beta is zero
        for (int i = 0; i < indexes_X.length; i++) {
            // Zeroing the row entries of parameters whose coefficient is 0 removes them from the
            // variance below; this runs after all prediction fields are written, so the mean is
            // unaffected.
            if (0.0 == betaArray[0][indexes_X[i]]) {
                values_X[i] = 0.0;
            }
        }

        double standardError = 0.0;
        if ((settings.isStandardDeviation() || settings.isOutputAll())
                && DistributionType.BINOMIAL
                != this.getDistributionType()) {
            // The standard error is sqrt(x'Vx) with V the parameter covariance matrix; without
            // that matrix the field is NaN rather than 0. Only non-binomial models output it.
            if (null != PCovMatrix) {
                standardError = PCovMatrix.computeVSV(indexes_X, values_X);
                standardError = Math.sqrt(standardError);
            } else {
                standardError = Double.NaN;
            }

            outputRecord.setField(index++, standardError);
        }
        return outputRecord;
    }

    @Override
    protected List<ScoreResultDescriptor> getPossibleResultDescriptors() {
        // Descriptors are added in the same order in which score writes its fields, so a change to
        // one needs the matching change to the other, or the output record is misaligned.
        List<ScoreResultDescriptor> result = new ArrayList<ScoreResultDescriptor>();

        Encoder targetEncoder = target.getEncoder();
        VariableStorage targetStorage = target.getStorage();

        // The prediction field keeps the target's storage type, while the confidence, probability
        // and standard error fields are Real.
        if (settings.isPrediction() || settings.isOutputAll()) {
            result.add(new ScoreResultDescriptor(ScoreResultType.PredictedValue, target.getName(),
                    targetStorage));
        }
        if ((settings.isConfidence() || settings.isOutputAll())
                && DistributionType.BINOMIAL == this.getDistributionType()) {
            result.add(new ScoreResultDescriptor(ScoreResultType.Confidence,
                    target.getName(), VariableStorage.Real));
        }
        if ((settings.isProbability() || settings.isOutputAll())
                && DistributionType.BINOMIAL == this.getDistributionType()) {
            String targetName = this.target.getName();
            // One probability descriptor per encoder category, each tagged with the decoded
            // category value.
            int count = targetEncoder.getNumOfCategories();
            for (int i = 0; i < count; i++) {
                result.add(new ScoreResultDescriptor(ScoreResultType.Probability, targetName, VariableStorage.Real, targetEncoder.decode(i)));
            }
        }
        if ((settings.isStandardDeviation() || settings.isOutputAll())
                && DistributionType.BINOMIAL
                != this.getDistributionType()) {
            result.add(new ScoreResultDescriptor(ScoreResultType.StandardError, target.getName(),
                    VariableStorage.Real));
        }

        return result;
    }

    @Override
    public boolean finishSetup() {
        // The design-row buffers are sized by the number of effects in the parameter-to-predictor
        // matrix, but only after the base setup succeeds; on failure they stay unallocated.
        if (super.finishSetup()) {
            int size = this.getPPMatrix().getNEffects();

            indexes_X = new int[size];
            values_X = new double[size];
            return true;
        } else {
            return false;
        }
    }

    @Override
    public HashMap<Integer, HashMap<DataVal, Integer>> getFactorToCategoryIndicesMap() {
        return factorToCategoryIndicesMap;
    }

    @Override
    public void setFactorToCategoryIndicesMap(HashMap<Integer, HashMap<DataVal, Integer>> map) {
        this.factorToCategoryIndicesMap = map;
    }

    @Override
    public ModelType getType() {
        return ModelType.GeneralRegressionModel;
    }

    public boolean isTargetCategoryTag() {
        return targetCategoryTag;
    }

    public void setTargetCategoryTag(boolean targetCategoryTag) {
        this.targetCategoryTag = targetCategoryTag;
    }

    /**
     * This model keeps no reference category: the setter ignores its argument and the getter
     * returns null.
     */
    @Override
    public void setTargetReferenceCategory(String category) {
    }

    @Override
    public String getTargetReferenceCategory() {
        return null;
    }

    @Override
    public boolean isUseOffsetVariable() {
        return useOffsetVariable;
    }

    @Override
    public void setUseOffsetVariable(boolean tag) {
        this.useOffsetVariable = tag;
    }

    @Override
    public void setOffsetVariableIndex(int index) {
        this.offsetVariableIndex = index;
    }

    @Override
    public int getOffsetVariableIndex() {
        return offsetVariableIndex;
    }

    @Override
    public void setUseOffsetValue(boolean useOffsetValue) {
        this.useOffsetValue = useOffsetValue;
    }

    @Override
    public void setOffsetValue(double offsetValue) {
        this.offsetValue = offsetValue;
    }

    @Override
    public double getOffsetValue() {
        return offsetValue;
    }

    @Override
    public LinkFunctionType getLinkFuncType() {
        return linkFuncType;
    }

    @Override
    public void setLinkFuncType(LinkFunctionType type) {
        this.linkFuncType = type;
    }

    /**
     * score uses the link parameter only for power and odds-power links.
     */
    @Override
    public void setLinkParameter(double param) {
        this.linkParameter = param;
    }

    @Override
    public double getLinkParameter() {
        return linkParameter;
    }

    @Override
    public void setTrialsVariableIndex(int index) {
        this.trialsVariableIndex = index;
    }

    @Override
    public int getTrialsVariableIndex() {
        return trialsVariableIndex;
    }

    @Override
    public void setTrialsValue(int value) {
        this.trialsValue = value;
    }

    @Override
    public int getTrialsValue() {
        return trialsValue;
    }

    @Override
    public DistributionType getDistributionType() {
        return distributionType;
    }

    @Override
    public void setDistributionType(DistributionType type) {
        this.distributionType = type;
    }

    /**
     * score passes the distribution parameter to the link function only for the negative binomial
     * link and distribution pair.
     */
    @Override
    public void setDisttributionParameter(double param) {
        this.distParameter = param;
    }

    @Override
    public double getDisttributionParameter() {
        return distParameter;
    }

    @Override
    public boolean isUseTrialsVariable() {
        return useTrialsVariable;
    }

    @Override
    public void setUseTrialsVariable(boolean useTrialsVariable) {
        this.useTrialsVariable = useTrialsVariable;
    }

    @Override
    public boolean isUseTrialsValue() {
        return useTrialsValue;
    }

    @Override
    public void setUseTrialsValue(boolean useTrialsValue) {
        this.useTrialsValue = useTrialsValue;
    }

    @Override
    public String getSubType() {
        return "GZLR";
    }
}
