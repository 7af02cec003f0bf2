/*
 * Declares every parameter the component accepts, with its type, default and allowed range, in a
 * static ExpectParamGenerator. The static block fills the generator once, when the class loads.
 * getSupportedParameters then hands out the resulting Parameters. The defaults agree with the
 * checks in ParameterParser: 50 bins with min 1 and max 5 states passes the persist rules, and
 * infinite start and end times pass the start-before-end test.
 */
package com.qualara.ac.ebtspe.setting;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectIntParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectListParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStringParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStructParam;

public class SupportedParameter {

    private static final ExpectParamGenerator parameter = new ExpectParamGenerator();

    static {
        parameter.addStringParam(ParameterName.ENTITY_ID_FIELD, false);
        parameter.addStringParam(ParameterName.EVENT_TYPE_FIELD, false);
        // The trailing true appears on exactly the keys that ParameterParser tests with hasParam
        // or a null check: the event value field, failure list, cut-point lists and per-type
        // struct.
        parameter.addStringParam(ParameterName.EVENT_VALUE_FIELD, true);
        parameter.addStringParam(ParameterName.EVENT_TIME_FIELD, false);

        parameter.addStringListParam(ParameterName.FAILURE_TYPE_LIST, true);

        parameter.addStringParam(ParameterName.TIME_INTERVAL_DISCRET_METHOD,
                DiscretMethod.PERSIST.toString(), DiscretMethod.allStringValues());
        parameter.addRealListParam(ParameterName.TIME_INTERVAL_CUT_POINTS, true);
        parameter.addIntParam(ParameterName.TIME_INTERVAL_NUMBER_OF_INIT_BINS, 50, 3, 100,
                true, true);
        parameter.addIntParam(ParameterName.TIME_INTERVAL_MIN_STATES_NUMBER, 1, 1, 10);
        parameter.addIntParam(ParameterName.TIME_INTERVAL_MAX_STATES_NUMBER, 5, 1, 10);
        parameter.addStringParam(ParameterName.TIME_INTERVAL_TRANSFORMATION,
                TransformMethod.NONE.toString(), TransformMethod.allStringValues());

        parameter.addStringParam(ParameterName.EVENT_VALUE_DISCRET_METHOD,
                DiscretMethod.PERSIST.toString(), DiscretMethod.allStringValues());
        parameter.addRealListParam(ParameterName.EVENT_VALUE_CUT_POINTS, true);
        parameter.addIntParam(ParameterName.EVENT_VALUE_NUMBER_OF_INIT_BINS, 50, 3, 100);
        parameter.addIntParam(ParameterName.EVENT_VALUE_MIN_STATES_NUMBER, 1, 1, 10);
        parameter.addIntParam(ParameterName.EVENT_VALUE_MAX_STATES_NUMBER, 5, 1, 10);
        // The per-type struct has three parallel lists: event-type strings, and min and max state
        // counts each limited to 1..10. Each list is matched to the others by position in
        // ParameterParser.
        ExpectParam eventType = new ExpectParam(ParameterName.EVENT_TYPE, new ExpectListParam(new ParamValue[]{new ExpectStringParam()}), false);
        ExpectParam minState = new ExpectParam(ParameterName.MIN_STATE, new ExpectListParam(new ParamValue[]{newIntParam(1, 10)}), false);
        ExpectParam maxState = new ExpectParam(ParameterName.MAX_STATE, new ExpectListParam(new ParamValue[]{newIntParam(1, 10)}), false);
        parameter.addExpectParam(new ExpectParam(ParameterName.EVENT_VALUE_NUMBER_OF_STATE_EACH_TYPE, new ExpectStructParam(eventType, minState, maxState), true));

        parameter.addRealParam(ParameterName.MIN_VERTICAL_SUPPORT, 0.6, 0.0, 1.0, false, true);
        parameter.addRealParam(ParameterName.START_TIME, Double.NEGATIVE_INFINITY);
        parameter.addRealParam(ParameterName.END_TIME, Double.POSITIVE_INFINITY);
        parameter.addStringParam(ParameterName.PATTERN_LEVEL_METHOD,
                PatternLevelMethod.AUTOMATIC.toString(), PatternLevelMethod.allStringValues());
        parameter.addIntParam(ParameterName.MAX_PATTERN_LEVEL, 5, 1, 20);

        parameter.addBoolParam(ParameterName.EXPORT_DISCRET_DATA, false);
    }

    /**
     * Returns the Parameters built by the shared static generator.
     */
    public static Parameters getSupportedParameters() {
        return parameter.getParameters();
    }
    
    /**
     * Builds an integer expectation through an anonymous subclass whose instance initializer sets
     * the inherited minValue and maxValue bounds. This is how the struct's list items get their
     * 1..10 range.
     */
    private static ExpectIntParam newIntParam(final Integer minRange, final Integer maxRange)
    {
        return new ExpectIntParam(){
            {
                minValue = minRange.longValue();
                maxValue = maxRange.longValue();
            }
        };
    }
}
