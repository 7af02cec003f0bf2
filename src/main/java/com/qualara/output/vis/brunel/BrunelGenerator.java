package com.qualara.output.vis.brunel;

import com.ibm.json.java.JSONObject;
import com.qualara.utilities.strings.StringUtils;

import org.brunel.data.Dataset;
import org.brunel.data.Field;

/**
 * Turns a chart's visualization JSON into what the view draws with Brunel: the command syntax the
 * subclass writes, the data set it builds and the layout it asks for, as one JSON object:
 * {"chartId":..,"command":..,"fields":[{"name":..,"label":..}],"rows":[[..]],"widthAdjust":..,
 * "heightAdjust":..,"preserveAspectRatio":..,"resize":..,"zoomControls":..}.
 */
public abstract class BrunelGenerator {

	public enum RESIZE_TYPE {
		RESIZE_NONE, RESIZE_WIDTH, RESIZE_HEIGHT, RESIZE_BOTH
	}

	/**
	 * The chart's input, set by generate before the subclass is asked for its parts.
	 */
	protected JSONObject visualizationJSON;

	public abstract String getCommandSyntax();

	public abstract Dataset getDataset();

	/**
	 * Style rules laying out the axes: titles in bold, tick labels in grey.
	 */
	protected String getAxisLayoutSyntax() {
		return ".axis .title {font-weight:bold} .axis .tick text {fill:#5a5a5a}";
	}

	protected boolean needZoomControls() {
		return false;
	}

	public Integer getHeightAdjust() {
		return 0;
	}

	public Integer getWidthAdjust() {
		return 0;
	}

	public boolean preserveAspectRatio() {
		return false;
	}

	public RESIZE_TYPE resizableType() {
		return RESIZE_TYPE.RESIZE_NONE;
	}

	public String getInteractionChartId() {
		return null;
	}

	public String generate(JSONObject visualizationJSON) {
		this.visualizationJSON = visualizationJSON;
		String command = getCommandSyntax();
		Dataset dataset = getDataset();
		StringBuilder json = new StringBuilder("{\"chartId\":").append(quote(getInteractionChartId()));
		json.append(",\"command\":").append(quote(command)).append(",\"fields\":[");
		for (int f = 0; f < dataset.fields.length; f++) {
			Field field = dataset.fields[f];
			json.append(f > 0 ? "," : "").append("{\"name\":").append(quote(field.name)).append(",\"label\":")
					.append(quote(field.label)).append("}");
		}
		json.append("],\"rows\":[");
		for (int r = 0; r < dataset.rowCount(); r++) {
			json.append(r > 0 ? "," : "").append("[");
			for (int f = 0; f < dataset.fields.length; f++) {
				Object value = dataset.fields[f].value(r);
				json.append(f > 0 ? "," : "").append(value instanceof Number ? value.toString() : quote(value == null ? null : value.toString()));
			}
			json.append("]");
		}
		json.append("],\"widthAdjust\":").append(getWidthAdjust()).append(",\"heightAdjust\":").append(getHeightAdjust())
				.append(",\"preserveAspectRatio\":").append(preserveAspectRatio()).append(",\"resize\":")
				.append(quote(resizableType().toString())).append(",\"zoomControls\":").append(needZoomControls()).append("}");
		return json.toString();
	}

	private static String quote(String text) {
		return text == null ? "null" : "\"" + StringUtils.escapeChars(text) + "\"";
	}
}
