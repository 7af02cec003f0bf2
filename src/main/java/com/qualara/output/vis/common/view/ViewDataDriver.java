package com.qualara.output.vis.common.view;

import com.ibm.json.java.JSONArray;
import com.ibm.vis.interaction.SceneItem;
import com.qualara.output.spec.generated.TemplateDataSpec;
import com.qualara.output.vis.common.dataprovider.OutPutDataProviderField;

import java.util.List;

/**
 * Feeds a view its rows and fields, built from the view template's data arrays, and answers the
 * view's interactions.
 */
public abstract class ViewDataDriver {
	protected TemplateDataSpec[] templateDataArray;
	protected ExternalSourceProvider extSourceProvider;

	public void setTemplateDataArray(TemplateDataSpec[] templateDataArray) {
		this.templateDataArray = templateDataArray;
	}

	public void setExtSourceProvider(ExternalSourceProvider extSourceProvider) {
		this.extSourceProvider = extSourceProvider;
	}

	public abstract List<List<Number>> getRows();

	public abstract List<OutPutDataProviderField> getFields();

	public abstract void processData(String sourceID, Object param);

	public abstract ViewInteractivityResult getEventRawData(String event, SceneItem[] items);

	/**
	 * A number, or the text of one; anything else gives NaN.
	 */
	protected Double parseObjectAsDouble(Object value) {
		if (value instanceof Number)
			return ((Number) value).doubleValue();
		try {
			return value == null ? Double.NaN : Double.valueOf(value.toString());
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	/**
	 * A number, or the text of one, truncated to an int; anything else gives 0.
	 */
	protected Integer parseObjectAsInt(Object value) {
		Double d = parseObjectAsDouble(value);
		return d.isNaN() ? 0 : d.intValue();
	}

	protected String parseObjectAsString(Object value) {
		return value == null ? null : value.toString();
	}

	/**
	 * The entry at index of the array at row, or null.
	 */
	protected Object getObjectFrom2DArray(JSONArray values, int row, int index) {
		if (values == null || row >= values.size() || !(values.get(row) instanceof JSONArray))
			return null;
		JSONArray inner = (JSONArray) values.get(row);
		return index < inner.size() ? inner.get(index) : null;
	}
}
