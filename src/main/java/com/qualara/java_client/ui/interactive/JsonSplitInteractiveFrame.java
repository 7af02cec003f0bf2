/*
 * Abstract base for interactive frames showing two components in a JSplitPane. createSplitPane
 * sets the divider from the item's stored proportion, and divider drags and frame resizes write
 * the proportion back. The inner listener forwards the auxiliary vis component's clicks and moves
 * to overridable hooks. dispose detaches those listeners before the base class disposes.
 * Subclasses build the split pane and set mAuxDisplayPanel and mVisCompAuxInteracitivity.
 */
package com.qualara.java_client.ui.interactive;

import com.ibm.json.java.JSONObject;
import com.ibm.vis.engine.internal.nativeImpl.BasicFactory;
import com.qualara.java_client.core.documents.output.chart.JsonChartItem;
import com.qualara.java_client.core.documents.output.interactive.JsonSplitInteractiveItem;
import com.qualara.java_client.ui.doc_types.output.JsonInteractiveViewerItem;
import com.qualara.output.vis.charting.OutputVisComponent;
import com.qualara.output.vis.charting.ViewInteractivityListener;

import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JSplitPane;

/**
 * An interactive window frame that is split in two parts.
 *
 */
@SuppressWarnings("serial")
public abstract class JsonSplitInteractiveFrame extends JsonInteractiveFrame implements PropertyChangeListener
{
	/**
	 * Divider thickness in pixels.
	 */
	protected static final int SPLIT_PANE_DIVIDER_SIZE = 10;
	
	protected OutputVisPanel mAuxDisplayPanel;
	protected VisCompAuxInteracitivity mVisCompAuxInteracitivity;
	protected JSplitPane mSplitPane;
	
    // Constructors ==================================================================================================
	public JsonSplitInteractiveFrame(JsonInteractiveViewerItem docItem)
	{
		super(docItem);
	}

    // Protected/Private Methods =====================================================================================
	@Override
	protected Vector<Object> addControlsForFocusTraversal(Vector<Object> controls)
	{
		// Adds the auxiliary vis control after the base controls, and only when both the panel and
		// its control exist.
		controls = super.addControlsForFocusTraversal(controls);
		
		if ((mAuxDisplayPanel != null) && (mAuxDisplayPanel.getVisControl() != null))
		{
			controls.add(mAuxDisplayPanel.getVisControl());
		}
		
		return controls;
	}
	
	@Override
	public void dispose()
	{
		// Detaches the frame and the auxiliary interactivity listener from the auxiliary component
		// before the base dispose, so a closed frame no longer receives its events.
		OutputVisComponent auxVisComp = ((JsonSplitInteractiveItem)(getJsonInteractiveItem())).getAuxiliaryVisComponent();
		if (auxVisComp != null)
		{
			auxVisComp.removeComponentStateListener(this);
			if (auxVisComp.getViewInteractivity() != null)
			{
				auxVisComp.getViewInteractivity().removeInteractivityListener(mVisCompAuxInteracitivity);
			}
		}
		
		if (mAuxDisplayPanel != null)
		{
			mAuxDisplayPanel.getVisComponent().removeComponentStateListener(mAuxDisplayPanel);
		}
		
		super.dispose();
	}
	
	protected void createSplitPane(int splitType, JComponent topComp, JComponent bottomComp)
	{
		JsonSplitInteractiveItem docItem = (JsonSplitInteractiveItem)(mInteractiveViewerItem.getItem());
				
		mSplitPane = new JSplitPane(splitType, topComp, bottomComp);
		// The proportion is computed against the item's height for a vertical split and its width
		// for a horizontal split.
		mSplitPane.setDividerLocation(docItem.calculateMainVisualizationProportion(splitType == JSplitPane.VERTICAL_SPLIT ? docItem.getHeight() : docItem.getWidth()));
        mSplitPane.setDividerSize(SPLIT_PANE_DIVIDER_SIZE);
        mSplitPane.setOneTouchExpandable(true);
        // Listening only to the divider location property means propertyChange runs for divider
        // moves alone.
        mSplitPane.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, this);
	}

	public void propertyChange(PropertyChangeEvent propertyChangeEvent)
	{
		updateMainVisualizationProportion();
	}
	
	public void componentResized(ComponentEvent componentEvent)
	{
		super.componentResized(componentEvent);
		
		updateMainVisualizationProportion();
	}
	
	protected void copyJsonChartItemIntoViewer(boolean isMainChart)
  	{
  		copyJsonChartItemIntoViewer(isMainChart, getDescriptionForSelectedDisplay());
  	}
	
	/**
	 * Builds a chart item with the given description and attaches either the main or the auxiliary
	 * VDP data before inserting it into the viewer. The one-argument overload uses the selected
	 * display's description.
	 */
	protected void copyJsonChartItemIntoViewer(boolean isMainChart, String description)
  	{
		JsonSplitInteractiveItem docItem = (JsonSplitInteractiveItem)(mInteractiveViewerItem.getItem());
		JsonChartItem JsonChartItem = constructJsonChartItem(docItem, description);
		if (isMainChart)
		{
			JsonChartItem.setVDPData(docItem.getMainVDPData());
		}
		else
		{
			JsonChartItem.setVDPData(docItem.getAuxiliaryVDPData());
		}
		insertItemIntoViewer(JsonChartItem);
  	}
	
  	protected void copyOutputTableIntoViewer(boolean isMainTable)
  	{
  	}
  	
  	protected void copyJsonTableItemIntoViewer(boolean isMainTable)
  	{
  		// TBD: implement for SPSS LightTable case
  	}

  	// the splitter position needs to be updated when the splitter is dragged and when the window is resized, since
  	// both events resize the frame
	private void updateMainVisualizationProportion()
	{
		// Items rendered as a message are skipped. Otherwise the divider position is divided by
		// the item's height or width, depending on orientation. For example, a divider at 240 with
		// a height of 600 stores 0.4.
		JsonSplitInteractiveItem docItem = (JsonSplitInteractiveItem)(mInteractiveViewerItem.getItem());
		if (docItem.isRenderAsMessage())
		{
			return;
		}
		
		docItem.setMainVisualizationProportion(mSplitPane.getDividerLocation() / (mSplitPane.getOrientation() == JSplitPane.VERTICAL_SPLIT ? getItemSize().getHeight() : getItemSize().getWidth()));
	}
  	
    // Protected Inner Classes =======================================================================================
	class VisCompAuxInteracitivity implements ViewInteractivityListener // we want the features of this interface but we don't want to publish it to everybody
	{
		private JsonSplitInteractiveFrame mWhoToProcessEvents;
		
		public VisCompAuxInteracitivity(JsonSplitInteractiveFrame whoToProcessEvents)
		{
			mWhoToProcessEvents = whoToProcessEvents;
			((JsonSplitInteractiveItem) (mInteractiveViewerItem.getItem())).getAuxiliaryVisComponent().getViewInteractivity().addInteractivityListener(this);
		}

		public Boolean accept(InteractivityEvent event)
		{
			return true; // code must be able to process all kinds of vis component events
		}

		/**
		 * Events are dropped once the frame has closed. Otherwise a non-null JSON object on a
		 * click goes to processVisCompAuxMouseClick, and on a move to processVisCompAuxMouseMoved.
		 * Every other event type is ignored.
		 */
		public void update(InteractivityEvent event, JSONObject jsonObject)
		{
			if (mWhoToProcessEvents.hasFrameBeenClosed())
			{
				return; // no need to process events since frame is being closed, especially when there can be interactivity between vis comps
			}

			if (event == InteractivityEvent.MouseClicked && jsonObject != null &&  BasicFactory.isObject(jsonObject))
			{
				mWhoToProcessEvents.processVisCompAuxMouseClick(jsonObject);
			}
			else if (jsonObject != null &&  BasicFactory.isObject(jsonObject))
			{
				if (event == InteractivityEvent.MouseMoved)
				{
					mWhoToProcessEvents.processVisCompAuxMouseMoved(jsonObject);
				}
			}
		}
	}
    
    /**
     * Does nothing by default; subclasses override it to react to moves over the auxiliary
     * visualization.
     */
    public void processVisCompAuxMouseMoved(JSONObject jsonObject)
    {
	}
        
    /**
     * Does nothing by default; subclasses override it to react to clicks on the auxiliary
     * visualization.
     */
    public void processVisCompAuxMouseClick(JSONObject jsonObject)
    {
	}
}
