package com.qualara.java_client.ui.interactive;

import com.ibm.json.java.JSONObject;
import com.qualara.java_client.ui.doc_types.output.JsonInteractiveViewerItem;

import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.util.Vector;

/**
 * An interactive window whose second part is the item's table. Selections in the table reach
 * takeAction.
 */
@SuppressWarnings("serial")
public abstract class VisWithTableInteractiveFrame extends JsonSplitInteractiveFrame
{
	protected JsonInteractiveTable mOutputTable;
	private JsonInteractiveTable mTableComp;
	private boolean mCopyTableToClipboard;

	public VisWithTableInteractiveFrame(JsonInteractiveViewerItem docItem)
	{
		super(docItem);
	}

	/** The table of the JSON; a non-null initial action is applied to it. */
	protected JsonInteractiveTable createOutputTable(JSONObject tableJson, JSONObject dataModelJson, JSONObject initialAction)
	{
		JsonInteractiveTable table = new JsonInteractiveTable(tableJson, dataModelJson);
		if (initialAction != null)
		{
			table.applyTableAction(initialAction);
		}
		return table;
	}

	/** Makes the table this window's table, visited by tab and copied to the clipboard if asked. */
	protected void setInteractiveTableComp(JsonInteractiveTable table, boolean inTabOrder, boolean copyToClipboard)
	{
		mTableComp = inTabOrder ? table : null;
		mCopyTableToClipboard = copyToClipboard;
	}

	@Override
	protected Vector<Object> addControlsForFocusTraversal(Vector<Object> controls)
	{
		controls = super.addControlsForFocusTraversal(controls);
		if (mTableComp != null)
		{
			controls.add(mTableComp.getTableComponent());
		}
		return controls;
	}

	/** A selection action of the table ({"action": {...}}); none is acted on here. */
	public void takeAction(JSONObject aSelectionData)
	{
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		if ("copy_table_to_clipboard".equals(e.getActionCommand())) //$NON-NLS-1$
		{
			if (mCopyTableToClipboard && mOutputTable != null)
			{
				copyToClipboard(mOutputTable.getText(), DataFlavor.stringFlavor);
			}
		}
		else
		{
			super.actionPerformed(e);
		}
	}
}
