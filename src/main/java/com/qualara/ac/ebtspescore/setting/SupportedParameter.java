/*
 * Declares the scoring parameters once in a static ExpectParamGenerator and hands them out through
 * getSupportedParameters.
 */
package com.qualara.ac.ebtspescore.setting;

import com.qualara.ac.acbase.ExpectParamGenerator;
import com.qualara.analyticframework.api.parameters.Parameters;

/**
 * The parameters of pattern scoring: the fields of the events (as in the model build) and the
 * measure to report.
 */
public class SupportedParameter {
    public static final String ENTITY_ID_FIELD = "entityIDField";
    public static final String EVENT_TIME_FIELD = "eventTimeField";
    public static final String EVENT_TYPE_FIELD = "eventTypeField";
    public static final String EVENT_VALUE_FIELD = "eventValueField";
    public static final String COMPARE_METHOD = "compareMethod";

    private static final ExpectParamGenerator parameter = new ExpectParamGenerator();

    static {
        // Only the value field is passed true here; ParamParser treats it as the one optional
        // field and reads the other three unconditionally.
        parameter.addStringParam(ENTITY_ID_FIELD, false);
        parameter.addStringParam(EVENT_TIME_FIELD, false);
        parameter.addStringParam(EVENT_TYPE_FIELD, false);
        parameter.addStringParam(EVENT_VALUE_FIELD, true);
        // Takes the confidence string as default and lists the two CompareMethod strings as its
        // values, the same ones CompareMethod.fromString matches.
        parameter.addStringParam(COMPARE_METHOD, CompareMethod.CONFIDENCE.toString(), new String[] {
                CompareMethod.CONFIDENCE.toString(), CompareMethod.VERTICAL_SUPPORT.toString() });
    }

    public static Parameters getSupportedParameters() {
        return parameter.getParameters();
    }
}
