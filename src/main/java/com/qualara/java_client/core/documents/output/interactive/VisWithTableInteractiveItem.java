package com.qualara.java_client.core.documents.output.interactive;

import com.ibm.json.java.JSONObject;

/**
 * An interactive item whose second part is a table ("table": "title", "columnMeta",
 * "rowMeta" and "cells", one row of cells a row id), with the data model of its fields
 * ("dataModel").
 */
public class VisWithTableInteractiveItem extends JsonSplitInteractiveItem
{
	public VisWithTableInteractiveItem(JSONObject json)
	{
		super(json);
	}

	public JSONObject getTableJson()
	{
		return (JSONObject) mJson.get("table"); //$NON-NLS-1$
	}

	public JSONObject getDataModelJson()
	{
		return (JSONObject) mJson.get("dataModel"); //$NON-NLS-1$
	}
}
