package com.qualara.java_client.core.documents.output.interactive;

import com.ibm.json.java.JSONObject;
import com.qualara.output.vis.charting.OutputVisComponent;

/**
 * An interactive output item, read from its output JSON: "description", the window size
 * ("width", "height"), the main chart's data ("mainChart"), or a "message" shown instead of the
 * charts.
 */
public class JsonInteractiveItem
{
	protected final JSONObject mJson;
	private OutputVisComponent mMainVisComponent;

	public JsonInteractiveItem(JSONObject json)
	{
		mJson = json;
	}

	public String getDescription()
	{
		return (String) mJson.get("description"); //$NON-NLS-1$
	}

	public int getWidth()
	{
		return intOf("width", 640); //$NON-NLS-1$
	}

	public int getHeight()
	{
		return intOf("height", 560); //$NON-NLS-1$
	}

	public boolean isRenderAsMessage()
	{
		return mJson.get("message") != null; //$NON-NLS-1$
	}

	public JSONObject getMainVDPData()
	{
		return (JSONObject) mJson.get("mainChart"); //$NON-NLS-1$
	}

	/** The component drawing the main chart, made on first use; null when there is no main chart. */
	public OutputVisComponent getMainVisComponent()
	{
		if (mMainVisComponent == null && getMainVDPData() != null)
		{
			mMainVisComponent = new OutputVisComponent(getMainVDPData());
		}
		return mMainVisComponent;
	}

	private int intOf(String key, int otherwise)
	{
		Object v = mJson.get(key);
		return v instanceof Number ? ((Number) v).intValue() : otherwise;
	}
}
