/*
 * Builds, once when the class loads, the parameter set accepted for re-estimation: a boolean flag
 * defaulting to true, a lag limit, performance and score settings shared with SupportedParameters,
 * and outlier detection options. getSupportedParameters returns that set.
 */
package com.qualara.ac.tsc.reestimate.settings;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.ac.tsc.outlier.OutlierDetectMethod;
import com.qualara.ac.tsc.settings.SupportedParameters;
import com.qualara.analyticframework.api.parameters.Parameters;

public class SupportedParameters4Reest {
   private final static ExpectParamGenerator supportedParams = new ExpectParamGenerator();

    static {
        supportedParams.addBoolParam("reestimate_param", true);
        
        supportedParams.addExpectParam(SupportedParameters.newIntParameter("maxNumLags", 24, 1, Integer.MAX_VALUE, true));
        SupportedParameters.addPerformanceSettings(supportedParams);
        // The outlier method defaults to the string form of the ENO constant, with "non" and
        // "auto" as the listed choices.
        supportedParams.addStringParam("outlierDetectMethod", OutlierDetectMethod.ENO.toString(), new String[]{"non", "auto"});
        supportedParams.addRealParam("esOutlierThreshold", 0.95, 0.5, 1.0, false, true);
        supportedParams.addIntParam("esOutlierTopNumber", 10, 1, Integer.MAX_VALUE);
        SupportedParameters.addScoreSetttings(supportedParams);
    }

    public static Parameters getSupportedParameters() {
        return supportedParams.getParameters();
    }

    public String copyright() {
        return "Copyright Example Vendor 2011";
    }
}
