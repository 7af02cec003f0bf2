/*
 * Interactive frame for cluster output. It titles the window with a resource-bundle title, a
 * separator and the item's description. It builds the file, edit and help menus, each holding
 * chart, table and image copy entries (to the viewer or to the clipboard), and gives the
 * right-click popup the same copy-to-viewer entries. constructMenus is not called here, so a
 * subclass constructor has to call it.
 */
package com.qualara.java_client.ui.interactive;

import com.qualara.java_client.ui.doc_types.output.JsonInteractiveViewerItem;
import com.qualara.java_client.ui.resources.ResUtil;

import java.util.BitSet;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;

@SuppressWarnings("serial")
public class ClusterInteractiveFrame extends VisWithTableInteractiveFrame
{
	public ClusterInteractiveFrame(JsonInteractiveViewerItem docItem)
	{
		super(docItem);
		setTitle(mResBundle.getString("IDS_INTERACTIVE_OUTPUT_TITLE") //$NON-NLS-1$
				+ mResBundle.getString("IDS_INTERACTIVE_OUTPUT_TITLE_SEP") + docItem.getItem().getDescription()); //$NON-NLS-1$
	}
	
	protected void constructMenus()
	{
		// The bit set picks which top-level menus the base class builds. Items are added to
		// fileMenu, editMenu and helpMenu only after that call, so this order has to stay.
		BitSet menuOptions = new BitSet();
    	menuOptions.set(MENU_OPTION_FILE);
    	menuOptions.set(MENU_OPTION_EDIT);
    	menuOptions.set(MENU_OPTION_HELP);
    	constructMenus(menuOptions);
        
        // The menu bar passes false to createCopyToViewerMenu, while the popup version below
        // passes true.
        JMenu copyToViewerMenu = createCopyToViewerMenu(false);
        addItemToMenu(copyToViewerMenu, "copy_chart_to_viewer"); //$NON-NLS-1$
        addItemToMenu(copyToViewerMenu, "copy_table_to_viewer"); //$NON-NLS-1$
        addItemToMenu(copyToViewerMenu, "copy_image_to_viewer"); //$NON-NLS-1$
  		fileMenu.add(copyToViewerMenu);
        fileMenu.addSeparator();

        addItemToMenu(fileMenu, "print_settings"); //$NON-NLS-1$
        fileMenu.addSeparator();
        addItemToMenu(fileMenu, "file_close"); //$NON-NLS-1$
        
        // The clipboard submenu is built here with its own label and mnemonic, taken from the
        // "copy_object" resource.
        JMenu copyToClipboardMenu = new JMenu(ResUtil.getString("copy_object")); //$NON-NLS-1$
		copyToClipboardMenu.setMnemonic(ResUtil.getAccessKey("copy_object").intValue()); //$NON-NLS-1$
		addItemToMenu(copyToClipboardMenu, "copy_chart_to_clipboard"); //$NON-NLS-1$
		addItemToMenu(copyToClipboardMenu, "copy_table_to_clipboard"); //$NON-NLS-1$
		addItemToMenu(copyToClipboardMenu, "copy_image_to_clipboard"); //$NON-NLS-1$
  		editMenu.add(copyToClipboardMenu);
        addItemToMenu(helpMenu, "help_topics"); //$NON-NLS-1$
	}
	
	/**
	 * Mirrors the three copy-to-viewer items of the File menu so the popup and the menu bar offer
	 * the same targets.
	 */
	protected void addCopyToViewerPopupMenuItems(JPopupMenu popupMenu)
  	{
		JMenu copyToViewerMenu = createCopyToViewerMenu(true);
		addItemToMenu(copyToViewerMenu, "copy_chart_to_viewer"); //$NON-NLS-1$
  		addItemToMenu(copyToViewerMenu, "copy_table_to_viewer"); //$NON-NLS-1$
  		addItemToMenu(copyToViewerMenu, "copy_image_to_viewer"); //$NON-NLS-1$
  		popupMenu.add(copyToViewerMenu);
  	}
	
	/**
	 * Passes true so the main visualization is copied, not the auxiliary one.
	 */
	@Override
    public void doCopyChartToViewer()
	{
		copyJsonChartItemIntoViewer(true);
	}
}
