/*
 * Declares the fixed set of parameters an SVM analysis accepts, each with a type, a default and,
 * for some, a list of choices or a numeric range. All entries are registered once into one shared
 * static generator when the class loads, and getSupportedParameters hands out the Parameters that
 * generator produces.
 */
package com.qualara.ac.svm.settings;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.analyticframework.api.parameters.Parameters;

public class SVMSupportedParameters {

    public String copyright() {
        return "Copyright Example Corp. 2011";
    }

    private static final ExpectParamGenerator supportParams = new ExpectParamGenerator();

    static {
        // This block must stay below the field declaration: static initializers run in textual
        // order, so moving it above would call addAllParams while supportParams is still null and
        // fail with a NullPointerException.
        addAllParams();
    }

    private static void addAllParams() {

        // general
        supportParams.addStringParam("targetField", "");
        supportParams.addStringParam("frequencyWeightField", "");
        supportParams.addStringListParam("inputFieldList", new String[0]);

        // factors
        supportParams.addStringParam("factorSortOrder", 
                ParameterNames.SORTORDER_ENUM_ASCENDING,
                new String[] {
                    ParameterNames.SORTORDER_ENUM_ASCENDING,
                    ParameterNames.SORTORDER_ENUM_DESCENDING
                });

        supportParams.addBoolParam("intercept", true);
        // Default is the L2 penalty; the array after the default lists the choices registered for
        // this parameter, L1 and L2.
        supportParams.addStringParam("penaltyFunction", 
                ParameterNames.PENALTYFUNCTION_L2,
                new String[] {
                    ParameterNames.PENALTYFUNCTION_L1,
                    ParameterNames.PENALTYFUNCTION_L2
                });
        // Lambda and epsilon both default to 0.10, with bounds running from 0.0 up to
        // Double.MAX_VALUE.
        supportParams.addRealParam("lambda", 0.10d, 0.0d, 
                Double.MAX_VALUE, false, false);
        supportParams.addRealParam("epsilon", 0.10d, 0.0d,
                Double.MAX_VALUE, false, false);

        supportParams.addBoolParam("listwiseDelete", false);

        supportParams.addIntParam("CILevel", 95, 1, 99,
                true, true);
        supportParams.addBoolParam("ifExportsIterHistory", false);

        // termination
        supportParams.addIntParam("maxNumOfOuterIterations", 20, 0, 100, false, true);
        supportParams.addIntParam("maxNumOfInnerIterations", 100, 0, 200, false, true);
        supportParams.addIntParam("maxNumOfInnerIterations4LBFGS", 500, 0, 1000, false, true);
        supportParams.addIntParam("maxNumOfLineSearchIterations", 20, 1, 100, true, true);
        supportParams.addRealParam("eta", 2.50d, 0.0d, Double.MAX_VALUE, false, false);
        supportParams.addLongParam("randomseed", 9369526L, 1, Long.MAX_VALUE, true, true);
        supportParams.addLongParam("threshold4LargeP", 2000L, 1, Long.MAX_VALUE, false, false);
        supportParams.addRealParam("compTolerance", 1e-12d, 
                0.0d, Double.MAX_VALUE, false, false);
        
        // debugging
        supportParams.addBoolParam("isDebug", false);
        supportParams.addBoolParam("isCachedRecords", true);

    }

    /**
     * Returns what the generator produces from the entries registered at class load; addAllParams
     * is private and called only from the static block, so no entries are added afterwards.
     */
    public static Parameters getSupportedParameters() {
        return supportParams.getParameters();
    }

}
