package com.qualara.ac.generalizedlinear.base;

/**
 * Enumerates the MapReduce jobs of the generalized linear engine.
 */
public enum MapReduceJob {
    UNKNOWN,
    MODEL_PREPARATION,
    COMPUTE_INITIAL_VALUE,
    LINEAR_REGRESSION,
    ESTIMATION,
    POST_ESTIMATION,

    POST_DEVIANCE_PEARSON,
    INNER_SCORE,
    MODEL_TEST,

    MODELSELECTION_PRESAMPLE,
    MODELSELECTION_SAMPLE,
    LITEMODELSELECTION,
    MODELSELECTION_FETCHDATA_WITHOUTSAMPLE,
    MODELSELECTION_SELECTION,
    
    MODELSELECTION_PREPARATION,
    MODELSELECTION_INITBUILD,
    MODELSELECTION_LOOPBUILD,
    MODELSELECTION_ASE,
    MODELSELECTION_WALD,
    MODELSELECTION_SCORE,
    MODELSELECTION_VARIABLE_SELECTION,
    MODELSELECTION_MODELPREPARE,

    TWOWAY_BUILDANDWALD,
    TWOWAY_TESTALLCAND,   
    TWOWAY_MODELPREPARE,    

    VARIABLE_SELECTION,
    VARIABLE_SELECTION_SCORE,
    VARIABLE_SELECTION_SCORE_PRE,

    ADMM_LAMBDA_SELECTION,
    ADMM_LAMBDA_WARM_SELECTION,
    ADMM_DISTLINK_SELECTION,
    ADMM_VARIABLE_SELECTION,
    ADMM_AUTO_SELECTION
    ;

    /**
     * Create MapReduceJob from String.
     * @param value String value.
     * @return the corresponding MapReduceJob object, else return null if input value does not equal to MapReduceJob name.
     */
    public static MapReduceJob fromString(String value) {
        // Matching is exact and case-sensitive on the constant name. An unknown or null value
        // returns null instead of throwing.
        for (MapReduceJob p : MapReduceJob.values()) {
            if (p.name().equals(value)) {
                return p;
            }
        }

        return null;
    }
}
