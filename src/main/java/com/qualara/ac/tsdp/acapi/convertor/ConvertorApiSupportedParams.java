/*
 * Declares the parameters that the convertor component accepts, with their defaults and ranges.
 * They are built once, in a static block at class load, into a single shared generator.
 * getSupportedParameters hands them to the component descriptor.
 */
package com.qualara.ac.tsdp.acapi.convertor;

import com.qualara.ac.acbase.ExpectParamGenerator;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectIntParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectListParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;

 /**
 * Class used for describing supported parameters for TS API convertor component.
 */
public class ConvertorApiSupportedParams {
    public String copyright()
    {
        return "Copyright Example Vendor 2011"; 
    }

     /**
     * Holds supported parameters.
     */
    private static final ExpectParamGenerator parameters = new ExpectParamGenerator();
    /**
     * Configures supported parameters.
     */
    static {
         //Type of convert API, default is by a specific period of users' determined
        parameters.addStringParam("apiType", ApiType.TIME.toString(),
                ApiType.allStringValues());
        // The standard start and end times are single integers, read as longs by the settings.
        parameters.addExpectParam(new ExpectParam("stdStartTime",
                new ExpectIntParam(), true));
        parameters.addExpectParam(new ExpectParam("stdEndTime",
                new ExpectIntParam(), true));
        // The non-standard times are lists of integers, one per cyclic period that is not
        // aggregated.
        parameters.addExpectParam(new ExpectParam(
                "nonStdStartTime", new ExpectListParam(
                        new ParamValue[] { new ExpectIntParam((Long) null) }), true));
        parameters.addExpectParam(new ExpectParam(
                "nonStdEndTime", new ExpectListParam(
                        new ParamValue[] { new ExpectIntParam((Long) null) }), true));
        // These offsets count from the last observation and are used only when apiType is NEWEST.
        // With a default of 0 for both, only the last observed point is covered.
        parameters.addIntParam("startIndex", 0);
        parameters.addIntParam("endIndex", 0);
        // This value caps how far past the last observation the end index may reach, with a
        // minimum of 1.
        parameters.addIntParam("maxNumOfFutureTimes", 100, 1, Integer.MAX_VALUE);
        parameters.addBoolParam("expandEndTime", false);
        // When expandEndTime is true, this count is added to the end index, and it is at least 1.
        parameters.addIntParam("numOfExpandedTimes", 1, 1, Integer.MAX_VALUE);
    }

    /**
     * Get supported parameters.
     *
     * @return the supported parameters.
     */
    public static Parameters getSupportedParameters() {
        return parameters.getParameters();
    }
}
