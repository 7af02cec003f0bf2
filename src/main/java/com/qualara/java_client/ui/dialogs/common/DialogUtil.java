package com.qualara.java_client.ui.dialogs.common;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Layout helpers of the client dialogs.
 */
public class DialogUtil
{
	private DialogUtil()
	{
	}

	/** On a Mac the help button is drawn as the round help button of the platform. */
	public static void setupMacHelpButton(JButton helpButton)
	{
		if (System.getProperty("os.name", "").startsWith("Mac")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		{
			helpButton.putClientProperty("JButton.buttonType", "help"); //$NON-NLS-1$ //$NON-NLS-2$
			helpButton.setText(""); //$NON-NLS-1$
		}
	}

	/** Adds the component to the grid-bag panel at the cell, span, anchor and insets given. */
	public static void addUsingGBL(JPanel panel, Component component, GridBagConstraints constraints, int gridX,
			int gridY, int gridWidth, int gridHeight, int anchor, Insets insets)
	{
		constraints.gridx = gridX;
		constraints.gridy = gridY;
		constraints.gridwidth = gridWidth;
		constraints.gridheight = gridHeight;
		constraints.anchor = anchor;
		constraints.insets = insets;
		panel.add(component, constraints);
	}
}
