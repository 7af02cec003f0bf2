package com.qualara.ac.acpmml.common;

import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.RealVal;

import java.util.HashMap;
import java.util.Map;

/**
 * The raw result of scoring one record, per target: the predicted value, its confidence, the
 * standard error and the probability of each target category (in the order of the target's
 * encoder). A model fills it and {@code BaseModel.getScoreRecord} copies the parts the result
 * descriptors ask for into the output record.
 */
public class BasicScoreResult {

    private final Map<String, DataVal> predictedValues = new HashMap<String, DataVal>();
    private final Map<String, Double> confidences = new HashMap<String, Double>();
    private final Map<String, Double> standardErrors = new HashMap<String, Double>();
    private final Map<String, double[]> categoryProbabilities = new HashMap<String, double[]>();

    public void setPredictedValueOfTarget(String target, DataVal value) {
        predictedValues.put(target, value);
    }

    public void setPredictedValueOfTarget(String target, RealVal value) {
        predictedValues.put(target, value);
    }

    /**
     * @return the predicted value of the target, or null if none was set
     */
    public DataVal getPredictedValueOfTarget(String target) {
        return predictedValues.get(target);
    }

    public void setPredictedConfidenceOfTarget(String target, double confidence) {
        confidences.put(target, confidence);
    }

    /**
     * @return the confidence of the prediction, NaN if none was set
     */
    public double getPredictedConfidenceOfTarget(String target) {
        Double value = confidences.get(target);
        return value != null ? value.doubleValue() : Double.NaN;
    }

    public void setStandardError(String target, double standardError) {
        standardErrors.put(target, standardError);
    }

    /**
     * @return the standard error of the prediction, NaN if none was set
     */
    public double getStandardError(String target) {
        Double value = standardErrors.get(target);
        return value != null ? value.doubleValue() : Double.NaN;
    }

    /**
     * @param probabilities one probability per target category, indexed by the category's code
     *            in the target encoder; null when the model gives none
     */
    public void setCategoryProbabilityOfTarget(String target, double[] probabilities) {
        categoryProbabilities.put(target, probabilities);
    }

    /**
     * @return the category probabilities by encoder code, or null
     */
    public double[] getCategoryProbabilityOfTarget(String target) {
        return categoryProbabilities.get(target);
    }
}
