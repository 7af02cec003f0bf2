package com.qualara.ac.reencodefield.setting;

import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectListParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStringParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStructParam;

/**
 * Parameters of the reencode field component (ref/ref_):
 * <pre>
 * reencodeFieldSetting: {
 *     reencodeFieldNameList: [field, ...],
 *     nominalFieldSetting: { containerNameList: [container, ...] },           (nominal fields)
 *     ordinalFieldSetting: [ { fieldName: f, valueOrderList: [value, ...] } ], (ordinal fields)
 *     flagFieldSetting: [ { fieldName: f, valueOrderList: [value, value] } ]   (flag fields)
 * }
 * </pre>
 * Without reencodeFieldSetting the input passes through as it is.
 */
public class SupportedParameter {

    public static Parameters getSupportedParameters() {
        return new Parameters(
                new ExpectParam("reencodeFieldSetting", new ExpectStructParam(
                        new ExpectParam("reencodeFieldNameList", new ExpectListParam(new ExpectStringParam()), false),
                        new ExpectParam("nominalFieldSetting", new ExpectStructParam(
                                new ExpectParam("containerNameList", new ExpectListParam(new ExpectStringParam()), false)),
                                true),
                        new ExpectParam("ordinalFieldSetting", valueOrders(), true),
                        new ExpectParam("flagFieldSetting", valueOrders(), true)),
                        true));
    }

    private static ExpectListParam valueOrders() {
        return new ExpectListParam(new ExpectStructParam(
                new ExpectParam("fieldName", new ExpectStringParam(), false),
                new ExpectParam("valueOrderList", new ExpectListParam(new ExpectStringParam()), false)));
    }
}
