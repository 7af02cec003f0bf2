/*
 * Declares one boolean, one integer and one real setting, registered once at class load under the
 * shared key names, and exposes them as a Parameters set.
 */
package com.qualara.ac.ppmscore.settings;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.analyticframework.api.parameters.Parameters;

public class PPMScoreSupportedParameters {
    public String copyright() {
        return "Copyright Example Software Ltd. 2011";
    }

    /**
     * The static block fills this generator once, and each getSupportedParameters call reads from
     * it.
     */
    private static final ExpectParamGenerator supportParams = new ExpectParamGenerator();

    static {
        supportParams.addBoolParam(PPMScoreParamNames.FIRST_SORTING_TIMEINDEX, false);
        supportParams.addIntParam(PPMScoreParamNames.FUTURE_TIMESTEPS, Integer.MAX_VALUE, 1, Integer.MAX_VALUE, true, true);
        supportParams.addRealParam(PPMScoreParamNames.CONFIDENCE_LEVEL, 95.0, 0.0, 100.0, false, false);
    }

    public static Parameters getSupportedParameters() {
        return supportParams.getParameters();
    }
}
