package com.qualara.java_client.core.documents.output.interactive;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The cluster outliers: a chart over a table of the outlying records (their row ids). It keeps
 * the selected outliers; with "at nearest regular cluster" on, the main
 * chart also shows each selected outlier's nearest cluster ("nearestCluster": outlier to cluster).
 */
public class ClusterOutliersInteractiveItem extends VisWithTableInteractiveItem
{
	private final Set<String> mSelected = new LinkedHashSet<String>();
	private boolean mAtNearestCluster;

	public ClusterOutliersInteractiveItem(JSONObject json)
	{
		super(json);
	}

	/** "selectNearestCluster" or "unselectNearestCluster"; the main chart shows it at once. */
	public void performClusterAction(String actionType)
	{
		mAtNearestCluster = "selectNearestCluster".equals(actionType); //$NON-NLS-1$
		if (getMainVisComponent() != null)
		{
			getMainVisComponent().setActionsList(getMainActionsList());
		}
	}

	/**
	 * "selectOutlier" or "deselectOutlier" of the row id. A hover (updateSelection false), other
	 * actions and a null row change no selection.
	 */
	public void performOutlierAction(String action, String rowID, boolean updateSelection)
	{
		if (rowID == null || !updateSelection)
		{
			return;
		}
		if ("selectOutlier".equals(action)) //$NON-NLS-1$
		{
			mSelected.add(rowID);
		}
		else if ("deselectOutlier".equals(action)) //$NON-NLS-1$
		{
			mSelected.remove(rowID);
		}
	}

	/**
	 * The main chart's actions: {"selectOutlier": id} for each selected outlier, then
	 * {"selectNearestCluster": cluster} for each of their nearest clusters when that is on.
	 */
	@SuppressWarnings("unchecked")
	public JSONArray getMainActionsList()
	{
		JSONArray actions = new JSONArray();
		JSONObject nearest = (JSONObject) mJson.get("nearestCluster"); //$NON-NLS-1$
		for (String id : mSelected)
		{
			JSONObject a = new JSONObject();
			a.put("selectOutlier", id); //$NON-NLS-1$
			actions.add(a);
		}
		if (mAtNearestCluster && nearest != null)
		{
			for (String id : mSelected)
			{
				if (nearest.get(id) != null)
				{
					JSONObject a = new JSONObject();
					a.put("selectNearestCluster", nearest.get(id)); //$NON-NLS-1$
					actions.add(a);
				}
			}
		}
		return actions;
	}
}
