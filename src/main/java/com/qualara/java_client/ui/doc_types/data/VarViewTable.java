package com.qualara.java_client.ui.doc_types.data;

import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.JTable;

/**
 * The variable view of a data window: one row a variable.
 */
@SuppressWarnings("serial")
public class VarViewTable extends JTable
{
	/** Shows the table's context menu where the mouse event happened. */
	public void initPopup(MouseEvent e)
	{
		JPopupMenu menu = getComponentPopupMenu();
		if (menu != null)
		{
			menu.show(e.getComponent(), e.getX(), e.getY());
		}
	}
}
