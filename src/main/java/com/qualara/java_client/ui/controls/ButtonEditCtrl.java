package com.qualara.java_client.ui.controls;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A cell editor: a text field with a "..." button opening the editor of its type (value labels,
 * missing values ...).
 */
@SuppressWarnings("serial")
public class ButtonEditCtrl extends JPanel
{
	protected final JTextField mTextField = new JTextField();
	protected final JButton mButton = new JButton("..."); //$NON-NLS-1$
	protected final int mEditorType;

	public ButtonEditCtrl(int editorType)
	{
		super(new BorderLayout());
		mEditorType = editorType;
		add(mTextField, BorderLayout.CENTER);
		add(mButton, BorderLayout.EAST);
	}
}
