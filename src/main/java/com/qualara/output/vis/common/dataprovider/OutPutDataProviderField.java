package com.qualara.output.vis.common.dataprovider;

/**
 * A column a view's data provider hands to the chart.
 */
public class OutPutDataProviderField {
	private final String id;
	private String label;

	public OutPutDataProviderField(String id) {
		this.id = id;
		this.label = id;
	}

	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
