package com.qualara.java_client.core.documents.output.interactive;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

/**
 * The importance of each field for the clusters: a chart of the importances over a table of the
 * fields. Selecting a field in the table selects its bar.
 */
public class ClusterFeatureImportanceInteractiveItem extends VisWithTableInteractiveItem
{
	public ClusterFeatureImportanceInteractiveItem(JSONObject json)
	{
		super(json);
	}

	@SuppressWarnings("unchecked")
	public void performTableSelectionAction(String itemLabel)
	{
		JSONObject select = new JSONObject();
		select.put("select", itemLabel); //$NON-NLS-1$
		JSONArray actions = new JSONArray();
		actions.add(select);
		getMainVisComponent().setActionsList(actions);
	}
}
