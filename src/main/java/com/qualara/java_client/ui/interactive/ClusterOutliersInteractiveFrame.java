/*
 * Shows a cluster outliers visualization above a table and keeps the two in step. The constructor
 * builds the GUI first, then the menus, focus order and window listener, and registers the main
 * vis interactivity last because it needs the finished components. Mouse events on outliers in the
 * chart become hover, select or deselect actions applied to the table. Table actions handled by
 * takeAction go back to the document item as outlier actions. A checkbox toggles the
 * nearest-regular-cluster view through the item.
 */
package com.qualara.java_client.ui.interactive;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.vis.engine.internal.nativeImpl.BasicFactory;
import com.qualara.java_client.core.documents.output.interactive.ClusterOutliersInteractiveItem;
import com.qualara.java_client.ui.doc_types.output.JsonInteractiveViewerItem;
import com.qualara.output.vis.charting.OutputVisComponent;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

/**
 * An interactive window frame for a Cluster Outliers generated visualization: the main visualization on top of a
 * JsonTable.
 *
 */
@SuppressWarnings("serial")
public class ClusterOutliersInteractiveFrame extends ClusterInteractiveFrame implements ActionListener
{
	/**
	 * Its selected state picks "selectNearestCluster" or "unselectNearestCluster" in
	 * actionPerformed.
	 */
	private JCheckBox mAtNearestRegularClusterCBItem;
	

    // Constructors ==================================================================================================    
	public ClusterOutliersInteractiveFrame(JsonInteractiveViewerItem docItem)
	{
		super(docItem);
		constructGUI();
		constructMenus();
		setTabTraversalPolicy();
		addWindowListener(this);
		// must be done after GUI construction, because VisComponent and VisStatement are available in the inner class
		mVisCompMainInteracitivity = new JsonInteractiveFrame.VisCompMainInteracitivity(this);
	}
	
    // Protected/Private Methods =====================================================================================
    
	protected void constructGUI()
	{
		ClusterOutliersInteractiveItem docItem = (ClusterOutliersInteractiveItem)(mInteractiveViewerItem.getItem());
		OutputVisComponent visComp = docItem.getMainVisComponent();
		
		mMainDisplayPanel = new OutputVisPanel(visComp);
		mMainDisplayPanel.setActionsList(docItem.getMainActionsList());
		
		// The table is registered with this frame as its callback.
		mOutputTable = createOutputTable(docItem.getTableJson(), docItem.getDataModelJson(), null);
		mOutputTable.setCallback(this);
		setInteractiveTableComp(mOutputTable, true, true);
		
		JScrollPane tableScrollPane = new JScrollPane(mOutputTable.getTableComponent());
		
		createSplitPane(JSplitPane.VERTICAL_SPLIT, mMainDisplayPanel, tableScrollPane);
	
		setLayout(new GridBagLayout());

		// One constraints object is reused for every add, so settings carry over. The checkbox
		// keeps row 0, width 1, fill NONE and anchor WEST from the button, and changes only its
		// column and a 20-pixel left inset.
		GridBagConstraints gc = new GridBagConstraints();

		gc.gridx = 0;
		gc.gridy = 0;
		gc.gridwidth = 1;
		gc.gridheight = 1;
		gc.insets = new Insets(4, 4, 4, 0);
		gc.fill = GridBagConstraints.NONE;
		gc.anchor = GridBagConstraints.WEST;
		
		JButton copyToViewerButton = constructCopyToViewerButton();
		add(copyToViewerButton, gc);
		
		gc.gridx = 1;
		gc.insets = new Insets(4, 20, 4, 0);
		
		mAtNearestRegularClusterCBItem = new JCheckBox(mResBundle.getString("IDS_AT_NEAREST_REGULAR_CLUSTER")); //$NON-NLS-1$
		mAtNearestRegularClusterCBItem.addActionListener(this);
		add(mAtNearestRegularClusterCBItem, gc);
	
		// The split pane fills row 1 across five columns. Its weights of 1.0 give it all extra
		// space on resize, so the top row keeps its preferred height.
		gc.gridx = 0;
		gc.gridy = 1;
		gc.gridwidth = 5;
		gc.weightx = 1.0;
		gc.weighty = 1.0;
		gc.insets = new Insets(4, 0, 4, 0);
		gc.fill = GridBagConstraints.BOTH;
		
		add(mSplitPane, gc);
	}
	
	/**
	 * Only the checkbox is handled here; every other event goes to the superclass.
	 */
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == mAtNearestRegularClusterCBItem)
		{
			String actionType;
			ClusterOutliersInteractiveItem docItem = (ClusterOutliersInteractiveItem)(mInteractiveViewerItem.getItem());
			if (mAtNearestRegularClusterCBItem.isSelected())
			{
				actionType = "selectNearestCluster"; //$NON-NLS-1$
			}
			else
			{
				actionType = "unselectNearestCluster"; //$NON-NLS-1$
			}
			docItem.performClusterAction(actionType);
		}
		else
		{
			super.actionPerformed(e);
		}
	}
	
	/**
	 * Tests the whole JSON text, so a marker anywhere in the object counts. Both the plain and the
	 * "Nearest" names are checked because neither contains the other. Entering an outlier with row
	 * ID "17" sends {"action":{"hoverAction":{"rowMeta":["17"]}}} to the table. Without an
	 * "outlier" entry nothing happens.
	 */
	public void processVisCompMainMouseMoved(JSONObject jsonObject, boolean wasSelected)
	{
		String jsonStr = jsonObject.toString();
		if (jsonStr.contains("enterOutlier") || jsonStr.contains("enterNearestOutlier")) //$NON-NLS-2$ //$NON-NLS-1$
		{
			String rowID = (String)BasicFactory.getItem(jsonObject, "outlier"); //$NON-NLS-1$
			if (rowID != null)
			{
				try
				{
					JSONObject jsonObjectMouseMoved = JSONObject.parse( "{\"action\":{\"hoverAction\":{\"rowMeta\":[\"" + rowID + "\"]}}}" ); //$NON-NLS-1$ //$NON-NLS-2$
					mOutputTable.applyTableAction(jsonObjectMouseMoved);
				}
				catch(IOException ex)
				{
					ex.printStackTrace();
				}
			}
		}
		else if (jsonStr.contains("leaveOutlier") || jsonStr.contains("leaveNearestOutlier")) //$NON-NLS-2$ //$NON-NLS-1$
		{
			try
			{
				// leaving an outlier clears the hover with an empty rowMeta
				JSONObject jsonObjectMouseMoved = JSONObject.parse( "{\"action\":{\"hoverAction\":{\"rowMeta\":[]}}}" ); //$NON-NLS-1$
				mOutputTable.applyTableAction(jsonObjectMouseMoved);
			}
			catch(IOException ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Empty or null objects are ignored.
	 */
	public void processVisCompMainMouseClick(JSONObject jsonObject, boolean wasSelected)
	{
        if (jsonObject != null && jsonObject.size()>0)
		{
			ClusterOutliersInteractiveItem docItem = (ClusterOutliersInteractiveItem)(mInteractiveViewerItem.getItem());
			String selectionAction = ""; //$NON-NLS-1$
			String action = (String)BasicFactory.getItem(jsonObject, "action"); //$NON-NLS-1$
			String rowID = (String)BasicFactory.getItem(jsonObject, "outlier"); //$NON-NLS-1$
			// For example, "clickNearestOutlier" with outlier "17" selects row "17" in the table,
			// then calls performOutlierAction("selectOutlier", "17", true).
			if (action.equals("clickOutlier") || action.equals("clickNearestOutlier")) //$NON-NLS-2$ // $NON-NLS-1$
			{
				selectionAction = "selectOutlier"; //$NON-NLS-1$
				if (rowID != null)
				{
					try
					{
						JSONObject jsonObjectSelectOutlier = JSONObject.parse( "{\"action\":{\"selectAction\":{\"rowMeta\":[\"" + rowID + "\"]}}}" ); //$NON-NLS-1$ //$NON-NLS-2$
						mOutputTable.applyTableAction(jsonObjectSelectOutlier);
					}
					catch(IOException ex)
					{
						ex.printStackTrace();
					}
				}
			}
			else if (action.equals("unclickOutlier") || action.equals("unclickNearestOutlier")) //$NON-NLS-2$ //$NON-NLS-1$
			{
				selectionAction = "deselectOutlier"; //$NON-NLS-1$
				if (rowID != null)
				{
					try
					{
						JSONObject jsonObjectSelectOutlier = JSONObject.parse( "{\"action\":{\"deselectAction\":{\"rowMeta\":[\"" + rowID + "\"]}}}" ); //$NON-NLS-1$ //$NON-NLS-2$
						mOutputTable.applyTableAction(jsonObjectSelectOutlier);
					}
					catch(IOException ex)
					{
						ex.printStackTrace();
					}
				}
			}

    		// Runs after the table update. An action matching neither pair passes an empty
    		// selectionAction. The panel's actions list is then reloaded from the item so the
    		// chart shows the new selection.
    		docItem.performOutlierAction(selectionAction, rowID, true);
			mMainDisplayPanel.setActionsList(docItem.getMainActionsList());
		}
	}
	
	/**
	 * Handles table action JSON of the same shape the mouse handlers build.
	 */
	public void takeAction(JSONObject jsonAction)
	{
		ClusterOutliersInteractiveItem docItem = (ClusterOutliersInteractiveItem)(mInteractiveViewerItem.getItem());
		
		JSONObject jsonObjectAction = (JSONObject)jsonAction.get("action"); //$NON-NLS-1$
		
		String selectionAction = ""; //$NON-NLS-1$
		if (jsonObjectAction.containsKey("hoverAction")) //$NON-NLS-1$
		{
			selectionAction = "hoverOutlier"; //$NON-NLS-1$
		}
		else if (jsonObjectAction.containsKey("selectAction")) //$NON-NLS-1$
		{
			selectionAction = "selectOutlier"; //$NON-NLS-1$
		}
		else if (jsonObjectAction.containsKey("deselectAction")) //$NON-NLS-1$
		{
			selectionAction = "deselectOutlier"; //$NON-NLS-1$
		}

		if (jsonObjectAction.containsKey("hoverAction") || jsonObjectAction.containsKey("selectAction") || jsonObjectAction.containsKey("deselectAction")) //$NON-NLS-2$ // $NON-NLS-1$
		{
			// Uses the first key of the action object as the entry holding rowMeta, and only the
			// first row ID in that array.
			JSONObject obj = (JSONObject)BasicFactory.getItem(jsonObjectAction, (String) jsonObjectAction.keySet().toArray()[0]);
			JSONArray rowMeta = (JSONArray) obj.get("rowMeta");  //$NON-NLS-1$
			boolean isHover = jsonObjectAction.containsKey("hoverAction"); //$NON-NLS-1$
			String rowID = (String) rowMeta.get(0);
			// The third argument is false for hover only, and the chart's actions list is reloaded
			// only for select and deselect. For example,
			// {"action":{"selectAction":{"rowMeta":["5"]}}} gives
			// performOutlierAction("selectOutlier", "5", true) plus a refresh.
			docItem.performOutlierAction(selectionAction, rowID, !isHover);
			
			if (!isHover)
			{
				mMainDisplayPanel.setActionsList(docItem.getMainActionsList());
			}
		}
	}
}
