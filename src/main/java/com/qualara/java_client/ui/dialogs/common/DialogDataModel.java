package com.qualara.java_client.ui.dialogs.common;

import java.util.HashMap;
import java.util.Map;

/**
 * The saved state of a dialog: values by key. A key never put gives null.
 */
public class DialogDataModel
{
	private final Map<String, Object> mValues = new HashMap<String, Object>();

	public void putObject(String key, Object value)
	{
		mValues.put(key, value);
	}

	public Object getObject(String key)
	{
		return mValues.get(key);
	}

	public void putBoolean(String key, boolean value)
	{
		mValues.put(key, Boolean.valueOf(value));
	}

	public Boolean getBoolean(String key)
	{
		Object v = mValues.get(key);
		return v instanceof Boolean ? (Boolean) v : null;
	}
}
