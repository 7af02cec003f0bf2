package com.qualara.java_client.core.documents.output.interactive;

import com.ibm.json.java.JSONObject;
import com.qualara.output.vis.charting.OutputVisComponent;

/**
 * An interactive item shown in two parts: the main visualization and an auxiliary one
 * ("auxChart"), or a table. The main part takes "mainVisualizationProportion" (default 0.5) of
 * the window.
 */
public class JsonSplitInteractiveItem extends JsonInteractiveItem
{
	private OutputVisComponent mAuxVisComponent;
	private double mMainVisualizationProportion;

	public JsonSplitInteractiveItem(JSONObject json)
	{
		super(json);
		Object p = json.get("mainVisualizationProportion"); //$NON-NLS-1$
		mMainVisualizationProportion = p instanceof Number ? ((Number) p).doubleValue() : 0.5;
	}

	public JSONObject getAuxiliaryVDPData()
	{
		return (JSONObject) mJson.get("auxChart"); //$NON-NLS-1$
	}

	/** The component drawing the auxiliary chart, made on first use; null when there is none. */
	public OutputVisComponent getAuxiliaryVisComponent()
	{
		if (mAuxVisComponent == null && getAuxiliaryVDPData() != null)
		{
			mAuxVisComponent = new OutputVisComponent(getAuxiliaryVDPData());
		}
		return mAuxVisComponent;
	}

	/** The main part's share of size pixels, e.g. 300 of 600 at 0.5. */
	public int calculateMainVisualizationProportion(int size)
	{
		return (int) Math.round(size * mMainVisualizationProportion);
	}

	public void setMainVisualizationProportion(double proportion)
	{
		mMainVisualizationProportion = proportion;
	}
}
