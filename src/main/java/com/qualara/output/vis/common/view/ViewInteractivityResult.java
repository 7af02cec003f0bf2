package com.qualara.output.vis.common.view;

import com.ibm.json.java.JSONObject;

/**
 * What an interaction on a view reports back: the raw data of the event.
 */
public class ViewInteractivityResult {
	private JSONObject eventRawData;

	public JSONObject getEventRawData() {
		return eventRawData;
	}

	public void setEventRawData(JSONObject eventRawData) {
		this.eventRawData = eventRawData;
	}
}
