package com.qualara.ac.acpmml.settings;

/**
 * What anomaly-detection scoring outputs (parameter adScoreMethod): the anomaly flag and index,
 * only the flag, or only the index.
 */
public enum AdScoreMethodType {
    FLAG_AND_SCORE, FLAG_ONLY, SCORE_ONLY;

    /**
     * @param value the parameter value, e.g. "flagAndScore" or "FLAG_AND_SCORE" (case and
     *            underscores are ignored)
     * @return the method; FLAG_AND_SCORE, the default, for null or an unrecognized value
     */
    public static AdScoreMethodType fromString(String value) {
        if (value != null) {
            String key = value.replace("_", "").toLowerCase();
            for (AdScoreMethodType t : values()) {
                if (t.name().replace("_", "").toLowerCase().equals(key)) {
                    return t;
                }
            }
        }
        return FLAG_AND_SCORE;
    }
}
