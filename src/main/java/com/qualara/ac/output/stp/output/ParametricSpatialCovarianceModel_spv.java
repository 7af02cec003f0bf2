/*
 * Supplies the distance-covariance line chart as a JSON chart description, taking its data from
 * the SPV converter rather than from the STP XML. extract must run first: it stores the
 * "DistanceCovarianceCurve" chart data and records whether it was found, and validate and
 * generateJSONObject then read that result.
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

public class ParametricSpatialCovarianceModel_spv implements GeneratorBase {
	/**
	 * Starts true and then reflects the last extract call; it is false when there is no SPV
	 * converter or no chart data.
	 */
	private boolean extractSuccess = true;
	private HashMap<String, ArrayList<Object>> mChartData;


	@Override
	public Boolean extract(String outputWidgetName, OutputSettingBase outputSettings,
			InputContainer inputContainer) throws OutputMessageException {
		SPVConverter converter = (SPVConverter) inputContainer.getContainerWithoutException(ContainerType.SPV);
		if (converter != null) {
			// The "Distance" and "Covariance" entries of this map supply the two series used in
			// generateJSONObject.
			mChartData = converter.getInteractiveChartData("DistanceCovarianceCurve");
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

	@SuppressWarnings("unchecked")
	@Override
	public JSONObject generateJSONObject(OutputSettingBase outputSettings) {
		JSONObject retval = null;

		// When extraction failed the method returns null instead of a chart object.
		if (extractSuccess) {
			// Title and axis labels are localized for the client locale from the STP message
			// bundle, while the axis names stay fixed.
			LocalizationProcessorBase localizationProcessor = new CommonLocalizationProcessor("com.qualara.ac.output.stp.resources.OutputMessages", outputSettings.getClientLocale());
			retval = new JSONObject();
			retval.put("className", getClassName());
			retval.put("itemId", "ParametricSpatialCovarianceModel_spv");
			retval.put("itemJSImplType", "Brunel");
			retval.put("title", localizationProcessor.process("Parametric_Spatial_Covariance_Model_Parameters"));
			retval.put("xAxisLabel", localizationProcessor.process("STP_Distance"));
			retval.put("yAxisLabel", localizationProcessor.process("STP_Covariance"));
			retval.put("xAxisName", "distance");
			retval.put("yAxisName", "covariance");
			
			// Each series is copied element by element, in list order, into a JSONArray, so both
			// keys must be present in the chart data.
			ArrayList<Object>xValues = mChartData.get("Distance");
			JSONArray xValueArr = new JSONArray();
			for (Object xVal : xValues) {
						xValueArr.add(xVal);
			}
			retval.put("xValues", xValueArr);
			
			ArrayList<Object>yValues = mChartData.get("Covariance");
			JSONArray yValueArr = new JSONArray();
			for (Object yVal : yValues) {
						yValueArr.add(yVal);
			}
			retval.put("yValues", yValueArr);
			
		}
		return retval;
	}

	@Override
	public NodeBase generate(OutputSettingBase outputSettings) {
		// This generator produces only JSON, so the tree output is null.
		return null;
	}

	@Override
	public void setInstance(String meta) {

	}

	private String getClassName() {
		// Value placed in the className field of the chart JSON.
		return "com.qualara.ac.output.stp.output.LineChartJSGenerator";
	}
}
