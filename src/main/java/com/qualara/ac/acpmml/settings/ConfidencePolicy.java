package com.qualara.ac.acpmml.settings;

/**
 * How the confidence of a categorical prediction is computed (parameter confidenceBasedOn):
 * from the probability of the predicted category, or from its increase over the next best one.
 */
public enum ConfidencePolicy {
    onProbability, onIncrease;

    /**
     * @param value "onProbability" or "onIncrease"
     * @return the policy; onProbability, the default, for null or any other value
     */
    public static ConfidencePolicy fromString(String value) {
        if (ScoreSettingTags.Param_Val_OnIncrease.equals(value)) {
            return onIncrease;
        }
        return onProbability;
    }
}
