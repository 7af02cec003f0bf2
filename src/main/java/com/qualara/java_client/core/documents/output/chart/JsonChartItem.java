package com.qualara.java_client.core.documents.output.chart;

import com.ibm.json.java.JSONObject;

/**
 * A chart item of the output viewer: its description and the chart's data (VDP).
 */
public class JsonChartItem
{
	private final String mDescription;
	private JSONObject mVDPData;

	public JsonChartItem(String description)
	{
		mDescription = description;
	}

	public String getDescription()
	{
		return mDescription;
	}

	public JSONObject getVDPData()
	{
		return mVDPData;
	}

	public void setVDPData(JSONObject vdpData)
	{
		mVDPData = vdpData;
	}
}
