/*
 * Turns the interactive chart data that the SPV converter stores under OverallModelQualityDotplot
 * into a JSON description of a Brunel dotplot. extract fetches the series map and sets a success
 * flag. generateJSONObject later reads that map, localizes the title and axis label for the client
 * locale, and copies the ValueOfRMSPE series into a JSON array. Nothing is produced when
 * extraction failed.
 */
package com.qualara.ac.output.stp.output;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.qualara.ac.output.base.GeneratorBase;
import com.qualara.ac.output.base.InputContainer;
import com.qualara.ac.output.base.OutputSettingBase;
import com.qualara.ac.output.base.tree.NodeBase;
import com.qualara.ac.output.common.LocalizationProcessorBase;
import com.qualara.ac.output.common.exception.OutputMessageException;
import com.qualara.ac.outputcommon.data.CommonLocalizationProcessor;
import com.qualara.ac.outputcommon.data.ContainerType;
import com.qualara.ac.outputcommon.util.SPVConverter;

import java.util.ArrayList;
import java.util.HashMap;

public class CorrelationsHeatMap_spv implements GeneratorBase {
    private boolean extractSuccess = true;
    /**
     * Maps each series name to its values, as returned by the converter; only the ValueOfRMSPE
     * series is read.
     */
    private HashMap<String, ArrayList<Object>> mChartData;

    @Override
    public Boolean extract(String outputWidgetName, OutputSettingBase outputSettings, InputContainer inputContainer) throws OutputMessageException {

        SPVConverter converter = (SPVConverter) inputContainer.getContainerWithoutException(ContainerType.SPV);

        if (converter != null) {
            mChartData = converter.getInteractiveChartData("OverallModelQualityDotplot");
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
        // Stays null when extract reported failure.
        JSONObject retval = null;
        if (extractSuccess) {
        	// Title and label keys are looked up in the STP OutputMessages bundle for the client's
        	// locale.
        	LocalizationProcessorBase localizationProcessor = new CommonLocalizationProcessor("com.qualara.ac.output.stp.resources.OutputMessages", outputSettings.getClientLocale());
            retval = new JSONObject();
            // className names the generator class that renders this item, and itemJSImplType marks
            // it as a Brunel chart.
            retval.put("className", getClassName());
            retval.put("itemId", "OverallModelQualityDot_spv");
            retval.put("itemJSImplType", "Brunel");
            retval.put("title", localizationProcessor.process("Overall_Model_Quality_Dotplot"));
            retval.put("xAxisLabel", localizationProcessor.process("RSquare"));
            
            // Add all values to the array
            ArrayList<Object> xValues = mChartData.get("ValueOfRMSPE");
            JSONArray xValueArr = new JSONArray();
            // Values are copied in converter order, one array element per dot.
            for (Object xVal : xValues) {
                xValueArr.add(xVal);
            }
            retval.put("dotplotValues", xValueArr);
        }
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
