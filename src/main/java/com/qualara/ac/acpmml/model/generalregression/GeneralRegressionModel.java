/*
 * Common base for general regression scoring. It holds the design matrix, parameter covariance,
 * coefficients and factor maps set while the model is built, and turns an encoded record into
 * predictor values for subclasses. finishSetup creates the encoder and a predictor buffer sized to
 * the predictor list, then completes the design matrix, so it must run before scoring. Link,
 * distribution, offset, trials and target reference settings keep no state here and return fixed
 * defaults. The predictor buffer and the sparse row arrays are shared fields that every call
 * overwrites.
 */
package com.qualara.ac.acpmml.model.generalregression;

import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acpmml.common.ModelType;
import com.qualara.ac.acpmml.model.BaseModel;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.record.EncodedRecord;
import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.ac.acregres.DistributionType;
import com.qualara.ac.acregres.LinkFunctionType;
import com.qualara.ac.acregres.LiteDesignMatrix;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;
import com.qualara.math.matrix.DenseRectMatrix;
import com.qualara.math.matrix.DenseSymMatrix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * class to contain all the logics about GeneralRegression model to score input
 * record
 */
public abstract class GeneralRegressionModel extends BaseModel {
    @Override
    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }

    protected int parameterCount = 0;

    protected ArrayList<Integer> factorList = null;
    /**
     * map from factor index to the contrast matrices
     */
    protected HashMap<Integer, DenseRectMatrix> contrastMatricesMap = null;

    /**
     * map from the index of the factor to the map(DataVal->value index)
     */
    protected HashMap<Integer, HashMap<DataVal, Integer>> factorToCategoryIndicesMap = null;

    /**
     * Expands predictor values into sparse design rows through expandRowX; it is completed in
     * finishSetup.
     */
    protected LiteDesignMatrix ppMatrix;
    protected DenseSymMatrix PCovMatrix;

    /**
     * Coefficients indexed by design-matrix effect; the linear model reads only row 0.
     */
    double[][] betaArray;
    protected int targetVariableIndex;
    protected GeneralRegressionModelType type;

    protected double modelDF;

    /**
     * Sparse design row written by expandRowX: indexes_X[i] is an effect index and values_X[i] is
     * its value. Subclasses size both arrays.
     */
    protected int[] indexes_X;
    protected double[] values_X;

    protected EncodedRecord encodedRecord;
    /**
     * Buffer reused by convertRecordToPredictor and sized to the predictor count in finishSetup.
     */
    protected double[] predictors;

    public GeneralRegressionModel(ScoreModel parent) {
        super(parent);
    }

    public void setModelType(GeneralRegressionModelType type) {
        this.type = type;
    }

    public GeneralRegressionModelType getModelType() {
        return this.type;
    }

    public void setModelDF(double modelDF) {
        this.modelDF = modelDF;
    }

    public double getModelDF() {
        return modelDF;
    }

    public void setTargetVariableIndex(int index) {
        this.targetVariableIndex = index;
    }

    public int getTargetVariableIndex() {
        return targetVariableIndex;
    }

    public void setFactorList(ArrayList<Integer> factorList) {
        this.factorList = factorList;
    }

    public ArrayList<Integer> getFactorList() {
        return factorList;
    }

    public LiteDesignMatrix getPPMatrix() {
        return ppMatrix;
    }

    public void setPPMatrix(LiteDesignMatrix PPMatrix) {
        this.ppMatrix = PPMatrix;
    }

    public DenseSymMatrix getPCovMatrix() {
        return PCovMatrix;
    }

    public void setPCovMatrix(DenseSymMatrix PCovMatrix) {
        this.PCovMatrix = PCovMatrix;
    }

    public void setBetaArray(double[][] betaArray) {
        this.betaArray = betaArray;
    }

    @Override
    public boolean finishSetup() {
        if (super.finishSetup()) {
            encodedRecord = new EncodedRecord(getPredictors(), false, false);
            predictors = new double[getPredictors().size()];
        } else {
            return false;
        }

        // The design matrix is completed only after the base setup has succeeded.
        ppMatrix.completeMatrix();
        return true;
    }

    /**
     * Sparse dot product of the design row with beta. For example, indexes {0,2}, values {1,3.5}
     * and beta {0.5,9,2} give 0.5*1 + 2*3.5 = 7.5.
     */
    public static double XMultiplyBeta(int[] indexes, double[] values, double[] beta) {
        double sum = 0;
        for (int i = 0; i < indexes.length; i++) {
            sum += beta[indexes[i]] * values[i];
        }
        return sum;
    }

    public HashMap<Integer, DenseRectMatrix> getContrastMatricesMap() {
        return contrastMatricesMap;
    }

    public void setContrastMatricesMap(HashMap<Integer, DenseRectMatrix> map) {
        contrastMatricesMap = map;
    }

    /**
     * This setter and the accessors below for offsets, links, trials and distributions keep no
     * state here: setters do nothing and getters return null, false, 0 or -1.
     */
    public void setTargetReferenceCategory(String category) {
    }

    public String getTargetReferenceCategory() {
        return null;
    }

    public boolean isUseOffsetVariable() {
        return false;
    }

    public void setUseOffsetVariable(boolean tag) {
    }

    public void setOffsetVariableIndex(int index) {
    }

    public int getOffsetVariableIndex() {
        return 0;
    }

    public void setUseOffsetValue(boolean useOffsetValue) {
    }

    public void setOffsetValue(double offsetValue) {
    }

    public double getOffsetValue() {
        return 0;
    }

    public LinkFunctionType getLinkFuncType() {
        return null;
    }

    public void setLinkFuncType(LinkFunctionType type) {
    }

    public void setLinkParameter(double param) {
    }

    public double getLinkParameter() {
        return 0;
    }

    public void setTrialsVariableIndex(int index) {
    }

    /**
     * The trials variable index reads as -1 rather than 0.
     */
    public int getTrialsVariableIndex() {
        return -1;
    }

    public void setTrialsValue(int value) {
    }

    public int getTrialsValue() {
        return 0;
    }

    public DistributionType getDistributionType() {
        return null;
    }

    public void setDistributionType(DistributionType type) {
    }

    public void setDisttributionParameter(double param) {
    }

    public double getDisttributionParameter() {
        return 0;
    }

    public void setCumulativeLinkFunctonType(LinkFunctionType type) {
    }

    public LinkFunctionType getCumulativeLinkFunctonType() {
        return null;
    }

    public boolean isUseTrialsVariable() {
        return false;
    }

    public void setUseTrialsVariable(boolean useTrialsVariable) {
    }

    public boolean isUseTrialsValue() {
        return false;
    }

    public void setUseTrialsValue(boolean useTrialsValue) {
    }

    protected double[] convertRecordToPredictor(double[] record) {
        List<Variable> predictorList = getPredictors();
        int i = 0;
        for (Iterator<Variable> it = predictorList.iterator(); it.hasNext();) {
            Variable pred = it.next();
            // Each predictor's value is read at its own value index in the encoded record and
            // written in predictor-list order.
            final int index = pred.getValueIndex();
            if (MissingValue.isMissing(record[index])) {
                // Returns at the first missing predictor; slots filled before it have already been
                // overwritten.
                return null;
            }
            predictors[i] = record[index];
            i++;
        }
        // Returns the shared buffer, so its values hold only until the next call.
        return predictors;
    }

    /**
     * The predictors of an encoded record, for models that prepared the record first (missing
     * value handling, derived fields). With stopOnMissing a missing predictor gives null, as in
     * {@link #convertRecordToPredictor(double[])}; otherwise it is passed on as missing.
     * 
     * @param inputRecord the prepared record the encoded values come from
     * @param stopOnMissing whether a missing predictor makes the record unscorable
     * @param record the encoded values, at the value index of each variable
     * @return the predictor values in predictor order, or null
     */
    protected double[] convertRecordToPredictor(Record inputRecord, boolean stopOnMissing, double[] record) {
        if (stopOnMissing) {
            return convertRecordToPredictor(record);
        }
        List<Variable> predictorList = getPredictors();
        int i = 0;
        for (Variable pred : predictorList) {
            final int index = pred.getValueIndex();
            // An index outside the encoded array yields a missing value rather than an exception.
            predictors[i++] = index >= 0 && index < record.length ? record[index] : MissingValue.getMissing();
        }
        return predictors;
    }

    /**
     * Builds the design-matrix row of the predictors into indexes_X and values_X.
     * 
     * @return false when the design matrix cannot expand the row
     */
    protected boolean getXVector(double[] predictors) {
        return ppMatrix.expandRowX(predictors, indexes_X, values_X);
    }

    public HashMap<Integer, HashMap<DataVal, Integer>> getFactorToCategoryIndicesMap() {
        return factorToCategoryIndicesMap;
    }

    public void setFactorToCategoryIndicesMap(HashMap<Integer, HashMap<DataVal, Integer>> map) {
        factorToCategoryIndicesMap = map;
    }

    public void setParameterCount(int count) {
        parameterCount = count;
    }

    public int getParameterCount() {
        return parameterCount;
    }

    @Override
    public ModelType getType() {
        return ModelType.GeneralRegressionModel;
    }

    public Record getOutputRecordWihtMissingValue() {
        // The same shared output record used by normal scoring is returned, emptied.
        OutputRecord outputRecord = this.getOutputRecord();
        outputRecord.clear(); // clear all values so the output is missing
        return outputRecord;
    }

}
