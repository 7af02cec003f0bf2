/*
 * Shows a chart component's control in the centre of a border-layout panel and registers as that
 * component's state listener, so each state change repaints the panel. With a null component the
 * panel stays empty, getVisControl returns null and setActionsList does nothing.
 */
package com.qualara.java_client.ui.interactive;

import com.ibm.json.java.JSONArray;
import com.qualara.output.vis.charting.ComponentStateListener;
import com.qualara.output.vis.charting.OutputVisComponent;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Panel showing a chart component's control; it repaints when the component's state changes.
 */
@SuppressWarnings("serial")
public class OutputVisPanel extends JPanel implements ComponentStateListener
{
	private final OutputVisComponent mVisComponent;

	public OutputVisPanel(OutputVisComponent visComponent)
	{
		super(new BorderLayout());
		mVisComponent = visComponent;
		// Keeps layouts from shrinking the panel below 100 by 100 pixels.
		setMinimumSize(new Dimension(100, 100));
		if (visComponent != null)
		{
			add(visComponent.getControl(), BorderLayout.CENTER);
			visComponent.addComponentStateListener(this);
		}
	}

	public OutputVisComponent getVisComponent()
	{
		return mVisComponent;
	}

	/** The chart's control, null when the panel shows no chart. */
	public JComponent getVisControl()
	{
		return mVisComponent == null ? null : mVisComponent.getControl();
	}

	public void setActionsList(JSONArray actions)
	{
		if (mVisComponent != null)
		{
			mVisComponent.setActionsList(actions);
		}
	}

	/**
	 * The argument is ignored; any state change repaints the whole panel.
	 */
	public void componentStateChanged(OutputVisComponent component)
	{
		repaint();
	}
}
