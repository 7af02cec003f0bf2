/*
 * Builds a single static table of the parameters the modeling component accepts, with their
 * defaults, ranges and optional flags, and hands it out through getSupportedParameters. The static
 * block fills the table once, when the class is initialized, so it is complete before any caller
 * can read it. The public factory methods wrap the framework's expected-parameter types: a
 * boolean, a bounded int, a flat string list, or a list of string lists. The maxNumberOfPredictor
 * and maxLag entries are structs that pair a mode member with a numeric value. Job type, job ID
 * and the encoded-field-name flag sit in the same table as the user-facing settings.
 */
package com.qualara.ac.tcm.modeling.parameter;

import com.qualara.ac.acbase.ExpectParamGenerator;
import com.qualara.ac.tcm.ParallelMode;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectBoolParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectIntParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectListParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStringParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStructParam;

/**
 * Parameter definition
 */
public class SupportedParameter {
    public String copyright() {
        return "Copyright Sample Vendor 2011";
    }

    /**
     * One generator shared by every caller, filled only by the static block below.
     */
    private final static ExpectParamGenerator parameter = new ExpectParamGenerator();
    static {
        // The third ExpectParam argument is the optional flag, as the helpers below show, so
        // targetPredictorList is required. Each list element is a struct of five field lists, and
        // only targetList inside it is required.
        parameter.addExpectParam(new ExpectParam("targetPredictorList",
                new ExpectListParam(new ParamValue[]
                        { new ExpectStructParam(new Parameter[]
                                { newFieldListParameter(   // target list
                                        "targetList", false),
                                  newFieldListParameter(   // target exclude list
                                          "targetExcludeList", true),
                                  newFieldListParameter(   // predictor include list
                                          "predictorIncludeList", true),
                                  newFieldListParameter(   // predictor candidate list
                                          "predictorCandidateList", true),
                                  newFieldListParameter(   // predictor exclude list
                                          "predictorExcludeList", true)
                                })
                        }
                ), false));

        // max number of predictor
        ExpectParam useDefaultParam = newBooleanParameter("useDefault", true, true);
        // The predictor count defaults to 5 and is bounded to 1..20, while useDefault defaults to
        // true.
        ExpectParam maxNumberValueParam = newIntParameter("value", 5, 1,
                20, true);

        // The struct itself is required, although both of its members are optional.
        parameter.addExpectParam(new ExpectParam("maxNumberOfPredictor", new ExpectStructParam(new Parameter[]
                { useDefaultParam, maxNumberValueParam}), false));

        // max lag
        ExpectParam sourceParam = new ExpectParam("source",
                new ExpectStringParam(LagValueSource.USE_DEFAULT.toString(), LagValueSource.allStringValues()),
                false);
        // The lag value uses the same bounds as the predictor count: default 5, range 1..20. Its
        // source defaults to USE_DEFAULT and must be one of LagValueSource.allStringValues().
        ExpectParam lagValueParam = newIntParameter("value", 5, 1, 20, true);

        // The maxLag struct pairs source with value and is required.
        parameter.addExpectParam(new ExpectParam("maxLag", new ExpectStructParam(new Parameter[]
                { sourceParam, lagValueParam }), false));

        // epsilon
        parameter.addRealParam("epsilon", 0.001, 0.0, Double.MAX_VALUE, false, true);
        // epsilon2 defaults to 1.0E-8 and is limited to 1.0E-12..1.0E-5.
        parameter.addRealParam("epsilon2", 1.0E-8, 1.0E-12, 1.0E-5, true, true);

        // The confidence level defaults to 0.95, within 0.0..1.0.
        parameter.addRealParam("confidenceLevel", 0.95, 0.0, 1.0d, false, false);

        parameter.addBoolParam("exportCovarianceMatrix", false);

        // model per job
        parameter.addExpectParam(newIntParameter("modelsPerJob", 100, 1,
                Integer.MAX_VALUE, false));

        // job type
        parameter.addStringParam("_ISP_jobType_ISS_", JobType.DataPreparationMR.toString(),
                new String[]{JobType.DataPreparationMR.toString(), JobType.GOMPMR.toString(),
                        JobType.PostModelBuilding.toString()});

        // job ID
        parameter.addIntParam("_ISP_jobID_ISS_", 0);

        // is field name encoded or not
        parameter.addBoolParam("_ISP_fieldNameEncoded_ISS_", false);

        // parallel mode
        parameter.addStringParam("parallelMode", ParallelMode.AUTO_SELECT.toString(), ParallelMode.allStringValues());
    }

    /**
     * @return the supported parameters
     */
    public static Parameters getSupportedParameters() {
        // The table is read from the shared generator, so every call sees the same definitions.
        return parameter.getParameters();
    }

    /**
     * new boolean parameter
     */
    public static ExpectParam newBooleanParameter(String name, boolean defaultBool,
                                                        boolean optional) {
        // Boolean parameter whose value falls back to defaultBool.
        return new ExpectParam(name, new ExpectBoolParam(defaultBool), optional);
    }

    /**
     * new boolean parameter without default value
     */
    public static ExpectParam newBooleanParameter(String name, boolean optional) {
        // Same as above, but the ExpectBoolParam is given no default value.
        return new ExpectParam(name, new ExpectBoolParam(), optional);
    }

    /**
     * new int parameter
     */
    public static ExpectParam newIntParameter(String name, int defaultValue, final int minVal, final int maxVal, boolean optional) {
        // The anonymous subclass's instance initializer runs after the ExpectIntParam constructor
        // and sets the inherited minValue and maxValue bounds, widened from int to long. minVal
        // and maxVal are final so the initializer can capture them.
        return new ExpectParam(name,
                new ExpectIntParam(defaultValue) {
                    { minValue = (long) minVal; maxValue = (long) maxVal; }
                }, optional);
    }

    /**
     * new int parameter without default value
     */
    public static ExpectParam newIntParameter(String name, final int minVal, final int maxVal, boolean optional) {
        // Same bounded int as above, but built without a default value.
        return new ExpectParam(name,
                new ExpectIntParam() {
                    { minValue = (long) minVal; maxValue = (long) maxVal; }
                }, optional);
    }

    /**
     * new string list parameter
     */
    public static ExpectParam newFieldParameter(String name, boolean optional) {
        // Takes a flat list of strings, e.g. ["a", "b"].
        return new ExpectParam(name, newStringListParam(), optional);
    }

    /**
     * new string list parameter
     */
    public static ExpectListParam newStringListParam() {
        // The single ExpectStringParam serves as the template for every element of the list.
        return new ExpectListParam(new ParamValue[] { new ExpectStringParam() });
    }

    /**
     * new string list list parameter
     */
    public static ExpectParam newFieldListParameter(String name, boolean optional) {
        // The outer list's element template is itself a string list, so a value looks like [["a",
        // "b"], ["c"]]. This is the shape used by each member of targetPredictorList.
        ExpectListParam[] innerList = {new ExpectListParam(new ParamValue[] { new ExpectStringParam() })};
        return new ExpectParam(name, new ExpectListParam(innerList), optional);
    }
}
