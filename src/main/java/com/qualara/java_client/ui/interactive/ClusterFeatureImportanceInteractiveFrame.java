/*
 * Interactive cluster window that shows the main visualization above a table in a vertical split
 * pane, with a copy-to-viewer button on top. Table selection actions come back through takeAction,
 * which passes the label of the selected row to the model item. Both constructGUI and takeAction
 * cast the wrapped item, so it must be a ClusterFeatureImportanceInteractiveItem.
 */
package com.qualara.java_client.ui.interactive;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.vis.engine.internal.nativeImpl.BasicFactory;
import com.qualara.java_client.core.documents.output.interactive.ClusterFeatureImportanceInteractiveItem;
import com.qualara.java_client.core.documents.output.interactive.VisWithTableInteractiveItem;
import com.qualara.java_client.ui.doc_types.output.JsonInteractiveViewerItem;
import com.qualara.output.vis.charting.OutputVisComponent;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

public class ClusterFeatureImportanceInteractiveFrame extends ClusterInteractiveFrame {
	

	/**
	 * The GUI is built before the menus and the tab traversal policy, because the traversal policy
	 * works on the panes and buttons that constructGUI adds.
	 */
	public ClusterFeatureImportanceInteractiveFrame(JsonInteractiveViewerItem aItem ) {
		super(aItem);
		constructGUI();
		constructMenus();

		//type of panes and buttons added during ctor
		setTabTraversalPolicy();
		addWindowListener(this);
		
	}

	/**
	 * Construct the GUI for the frame.
	 */
	protected void constructGUI() {
				
		VisWithTableInteractiveItem modelItem = (VisWithTableInteractiveItem)mInteractiveViewerItem.getItem();
		
		OutputVisComponent visComp = modelItem.getMainVisComponent();
		mMainDisplayPanel = new OutputVisPanel(visComp);
				
		// The frame is registered as the table's callback, so selections in the table reach
		// takeAction.
		mOutputTable = createOutputTable(modelItem.getTableJson(), modelItem.getDataModelJson(), null);
		mOutputTable.setCallback(this);
		setInteractiveTableComp(mOutputTable, true, true);
		JScrollPane scrollPane = new JScrollPane(mOutputTable.getTableComponent());

		createSplitPane(JSplitPane.VERTICAL_SPLIT, mMainDisplayPanel, scrollPane);
		
		// Row 0 holds the copy button, anchored west at its natural size. Row 1 holds the split
		// pane across five columns, with weights of 1 so it takes all extra space.
		this.setLayout(new GridBagLayout());
		GridBagConstraints cs = new GridBagConstraints();

		cs.gridx = 0;
		cs.gridy = 0;
		cs.gridwidth = 1;
		cs.gridheight = 1;
		cs.insets = new Insets(4, 4, 4, 0);
		cs.fill = GridBagConstraints.NONE;
		cs.anchor = GridBagConstraints.WEST;
		add(constructCopyToViewerButton(), cs);

		cs.gridx = 0;
		cs.gridy = 1;
		cs.gridwidth = 5;
		cs.weightx = 1.0;
		cs.weighty = 1.0;
		cs.insets = new Insets(4, 0, 4, 0);
		cs.fill = GridBagConstraints.BOTH;
		add(mSplitPane, cs);
	}
	
	
	/**
	 * Expects an "action" object in the selection data. Only a selectAction is handled: the first
	 * entry of its rowMeta array is taken as the row label, and any other action is ignored.
	 */
	@Override
	public void takeAction(JSONObject aSelectionData){

		ClusterFeatureImportanceInteractiveItem modelItem = (ClusterFeatureImportanceInteractiveItem)mInteractiveViewerItem.getItem();

		JSONObject actionType = (JSONObject)aSelectionData.get("action");
		
		if(actionType.containsKey("selectAction")){
			JSONObject selectAction = (JSONObject)BasicFactory.getItem(actionType, "selectAction");
			JSONArray rowMeta = (JSONArray)selectAction.get("rowMeta");
			
			String itemLabel = (String)rowMeta.get(0);
			
			modelItem.performTableSelectionAction(itemLabel);
			
		}
		
	}	
}
