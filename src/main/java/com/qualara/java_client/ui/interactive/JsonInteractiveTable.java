package com.qualara.java_client.ui.interactive;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

/**
 * The interactive table of an output window, read from the table JSON ("columnMeta" the column
 * names, "rowMeta" the row ids, "cells" the rows); a column named by a field of the data model
 * JSON ({"fields": [{"name", "label"}]}) is headed by the field's label. Table actions
 * ({"action": {"selectAction"|"deselectAction"|"hoverAction": {"rowMeta": [ids]}}}) select,
 * deselect or show rows; a row the user selects or deselects is told to the callback as such an
 * action.
 */
public class JsonInteractiveTable implements ListSelectionListener
{
	private final JTable mTable;
	private final List<String> mRowIds = new ArrayList<String>();
	private VisWithTableInteractiveFrame mCallback;
	private List<String> mSelected = new ArrayList<String>();
	private boolean mApplying;

	@SuppressWarnings("serial")
	public JsonInteractiveTable(JSONObject tableJson, JSONObject dataModelJson)
	{
		JSONArray columns = (JSONArray) tableJson.get("columnMeta"); //$NON-NLS-1$
		JSONArray rows = (JSONArray) tableJson.get("cells"); //$NON-NLS-1$
		JSONArray rowMeta = (JSONArray) tableJson.get("rowMeta"); //$NON-NLS-1$
		Object[] names = columns.toArray();
		for (int c = 0; c < names.length; c++)
		{
			names[c] = labelOf(String.valueOf(names[c]), dataModelJson);
		}
		Object[][] data = new Object[rows.size()][];
		for (int r = 0; r < data.length; r++)
		{
			data[r] = ((JSONArray) rows.get(r)).toArray();
			mRowIds.add(rowMeta != null && r < rowMeta.size() ? String.valueOf(rowMeta.get(r)) : String.valueOf(r));
		}
		mTable = new JTable(new DefaultTableModel(data, names) {
			@Override
			public boolean isCellEditable(int row, int column)
			{
				return false;
			}
		});
		mTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		mTable.getSelectionModel().addListSelectionListener(this);
	}

	private static String labelOf(String name, JSONObject dataModelJson)
	{
		JSONArray fields = dataModelJson == null ? null : (JSONArray) dataModelJson.get("fields"); //$NON-NLS-1$
		if (fields != null)
		{
			for (Object f : fields)
			{
				JSONObject field = (JSONObject) f;
				if (name.equals(field.get("name")) && field.get("label") != null) //$NON-NLS-1$ //$NON-NLS-2$
				{
					return field.get("label").toString(); //$NON-NLS-1$
				}
			}
		}
		return name;
	}

	public void setCallback(VisWithTableInteractiveFrame callback)
	{
		mCallback = callback;
	}

	public JComponent getTableComponent()
	{
		return mTable;
	}

	public void applyTableAction(JSONObject jsonAction)
	{
		JSONObject action = (JSONObject) jsonAction.get("action"); //$NON-NLS-1$
		mApplying = true;
		try
		{
			for (Object key : action.keySet())
			{
				JSONArray ids = (JSONArray) ((JSONObject) action.get(key)).get("rowMeta"); //$NON-NLS-1$
				if ("hoverAction".equals(key) && !ids.isEmpty()) //$NON-NLS-1$
				{
					int row = mRowIds.indexOf(String.valueOf(ids.get(0)));
					if (row >= 0)
					{
						mTable.scrollRectToVisible(mTable.getCellRect(row, 0, true));
					}
				}
				for (Object id : ids)
				{
					int row = mRowIds.indexOf(String.valueOf(id));
					if (row >= 0 && "selectAction".equals(key)) //$NON-NLS-1$
					{
						mTable.addRowSelectionInterval(row, row);
					}
					else if (row >= 0 && "deselectAction".equals(key)) //$NON-NLS-1$
					{
						mTable.removeRowSelectionInterval(row, row);
					}
				}
			}
		}
		finally
		{
			mSelected = selectedIds();
			mApplying = false;
		}
	}

	public void valueChanged(ListSelectionEvent e)
	{
		if (mApplying || e.getValueIsAdjusting())
		{
			return;
		}
		List<String> now = selectedIds();
		List<String> before = mSelected;
		mSelected = now;
		if (mCallback == null)
		{
			return;
		}
		for (String id : now)
		{
			if (!before.contains(id))
			{
				mCallback.takeAction(action("selectAction", id)); //$NON-NLS-1$
			}
		}
		for (String id : before)
		{
			if (!now.contains(id))
			{
				mCallback.takeAction(action("deselectAction", id)); //$NON-NLS-1$
			}
		}
	}

	/** The table as text: the column names, then the rows, tab-separated. */
	public String getText()
	{
		StringBuilder sb = new StringBuilder();
		for (int r = -1; r < mTable.getRowCount(); r++)
		{
			for (int c = 0; c < mTable.getColumnCount(); c++)
			{
				Object v = r < 0 ? mTable.getColumnName(c) : mTable.getValueAt(r, c);
				sb.append(c > 0 ? "\t" : "").append(v == null ? "" : v); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	private List<String> selectedIds()
	{
		List<String> ids = new ArrayList<String>();
		for (int row : mTable.getSelectedRows())
		{
			ids.add(mRowIds.get(row));
		}
		return ids;
	}

	@SuppressWarnings("unchecked")
	private static JSONObject action(String type, String id)
	{
		JSONArray ids = new JSONArray();
		ids.add(id);
		JSONObject rows = new JSONObject();
		rows.put("rowMeta", ids); //$NON-NLS-1$
		JSONObject action = new JSONObject();
		action.put(type, rows);
		JSONObject json = new JSONObject();
		json.put("action", action); //$NON-NLS-1$
		return json;
	}
}
