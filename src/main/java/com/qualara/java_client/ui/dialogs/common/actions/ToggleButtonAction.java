package com.qualara.java_client.ui.dialogs.common.actions;

import com.qualara.java_client.ui.dialogs.common.BaseProcedureDialog;
import com.qualara.java_client.ui.resources.ResUtil;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * The action of a dialog's radio or check button: its text from the dialog's resources and its
 * mnemonic. The button toggles itself; the dialog listens to the button.
 */
@SuppressWarnings("serial")
public class ToggleButtonAction extends AbstractAction
{
	public ToggleButtonAction(BaseProcedureDialog dialog, String resourceKey)
	{
		super(dialog.getResString(resourceKey));
		putValue(MNEMONIC_KEY, ResUtil.getAccessKey(resourceKey));
	}

	public void actionPerformed(ActionEvent e)
	{
	}
}
