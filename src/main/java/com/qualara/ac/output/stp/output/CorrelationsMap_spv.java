/*
 * Checks whether the SPV converter holds interactive chart data under TargetTimeSeriesLine and
 * reports the result through extract and validate, which share the extractSuccess flag. generate
 * and generateJSONObject both return null whatever extract found.
 */
package com.qualara.ac.output.stp.output;

import com.ibm.json.java.JSONObject;
import com.qualara.ac.output.base.GeneratorBase;
import com.qualara.ac.output.base.InputContainer;
import com.qualara.ac.output.base.OutputSettingBase;
import com.qualara.ac.output.base.tree.NodeBase;
import com.qualara.ac.output.common.exception.OutputMessageException;
import com.qualara.ac.outputcommon.data.ContainerType;
import com.qualara.ac.outputcommon.util.SPVConverter;

import java.util.ArrayList;
import java.util.HashMap;

public class CorrelationsMap_spv implements GeneratorBase {

    /**
     * Starts true, so validate returns true before any extract call; each extract call overwrites
     * it.
     */
    private boolean extractSuccess = true;
    private HashMap<String, ArrayList<Object>> mChartData;

    @Override
    public Boolean extract(String outputWidgetName, OutputSettingBase outputSettings, InputContainer inputContainer) throws OutputMessageException {

        // A missing SPV container comes back as null instead of throwing, and it counts as a
        // failed extraction, just like a missing chart.
        SPVConverter converter = (SPVConverter) inputContainer.getContainerWithoutException(ContainerType.SPV);

        if (converter != null) {
            mChartData = converter.getInteractiveChartData("TargetTimeSeriesLine");
            if (null == mChartData) {
                extractSuccess = false;
            } else {
                extractSuccess = true;
            }
        } else {
            extractSuccess = false;
        }
        return extractSuccess;
    }

    @Override
    public Boolean validate() {
        return extractSuccess;
    }

    @Override
    public NodeBase generate(OutputSettingBase outputSettings) {
        return null;
    }

    @Override
    public JSONObject generateJSONObject(OutputSettingBase outputSettings) {
        JSONObject retval = null;
        return retval;
    }
    @Override
    public void setInstance(String meta) {
    	// noop
    }
    
    private String getClassName() {
        return "com.qualara.ac.output.stp.output.DotplotJSGenerator";
    }
}
