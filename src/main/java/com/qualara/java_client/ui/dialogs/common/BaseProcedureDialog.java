package com.qualara.java_client.ui.dialogs.common;

import com.qualara.java_client.ui.resources.ResUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.text.JTextComponent;

/**
 * The base of the procedure dialogs: the command buttons OK, Paste, Reset, Cancel and Help at the
 * bottom; they have a listener of their own, so a dialog may listen to its other controls. OK and
 * Paste ask okPastePressed, then generateSyntax, and hand the syntax on as the property
 * "runSyntax" or "pasteSyntax" of the dialog, to the window that opened it (when that window is a
 * PropertyChangeListener, from the dialog's construction on); "failed" or null is no syntax. The
 * dialog's state is its DialogDataModel: kept from one opening to the next under getIActionKey
 * when canBeRecalled, else new for each dialog. loadDialogState runs when the dialog is shown and
 * on Reset.
 */
@SuppressWarnings("serial")
public abstract class BaseProcedureDialog extends JDialog
{
	/** Whether loading a state sets how variables are shown (names or labels). */
	public enum NameLabelOption
	{
		override, no_override
	}

	private static final Map<String, DialogDataModel> sRecalled = new HashMap<String, DialogDataModel>();

	private final ResourceBundle mResBundle;
	private final JButton mOkButton = new JButton();
	private final JButton mPasteButton = new JButton();
	private final JButton mResetButton = new JButton();
	private final JButton mCancelButton = new JButton();
	private final JButton mHelpButton = new JButton();
	private DialogDataModel mDataModel;

	public BaseProcedureDialog(Frame parent, boolean modal, String resBundleName, String title)
	{
		super(parent, title, modal);
		if (parent instanceof PropertyChangeListener)
		{
			addPropertyChangeListener("runSyntax", (PropertyChangeListener) parent); //$NON-NLS-1$
			addPropertyChangeListener("pasteSyntax", (PropertyChangeListener) parent); //$NON-NLS-1$
		}
		mResBundle = ResUtil.getBundle(resBundleName, ResUtil.getLocale());
		setupButton(mOkButton, "OK"); //$NON-NLS-1$
		setupButton(mPasteButton, "PASTE"); //$NON-NLS-1$
		setupButton(mResetButton, "RESET"); //$NON-NLS-1$
		setupButton(mCancelButton, "CANCEL"); //$NON-NLS-1$
		setupButton(mHelpButton, "HELP"); //$NON-NLS-1$
		DialogUtil.setupMacHelpButton(mHelpButton);
		getContentPane().add(setupCmdButtonPanel(), BorderLayout.SOUTH);
	}

	private void setupButton(JButton button, String key)
	{
		button.setText(getResString(key));
		button.setActionCommand(key);
		button.addActionListener(e -> commandPerformed(key));
	}

	public abstract String generateSyntax();

	public abstract String getIActionKey();

	public abstract String getDialogHelpID();

	public String getResString(String resourceId)
	{
		return ResUtil.getString(mResBundle, resourceId);
	}

	protected boolean canBeRecalled()
	{
		return true;
	}

	/** Whether OK or Paste may go on; the state can be saved here. */
	protected boolean okPastePressed()
	{
		return true;
	}

	protected void loadDialogState()
	{
	}

	protected DialogDataModel getDialogDataModel()
	{
		if (mDataModel == null)
		{
			mDataModel = canBeRecalled() ? sRecalled.get(getIActionKey()) : null;
			if (mDataModel == null)
			{
				mDataModel = new DialogDataModel();
				if (canBeRecalled())
				{
					sRecalled.put(getIActionKey(), mDataModel);
				}
			}
		}
		return mDataModel;
	}

	/** The buttons' panel; subclasses may remove buttons. */
	protected JPanel setupCmdButtonPanel()
	{
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		panel.add(mOkButton);
		panel.add(mPasteButton);
		panel.add(mResetButton);
		panel.add(mCancelButton);
		panel.add(mHelpButton);
		return panel;
	}

	public JButton getPasteButton()
	{
		return mPasteButton;
	}

	public JButton getResetButton()
	{
		return mResetButton;
	}

	public void enableOkPaste(boolean enable)
	{
		mOkButton.setEnabled(enable);
		mPasteButton.setEnabled(enable);
	}

	/**
	 * Stores the text fields, toggle buttons and spinners under the container, each under its
	 * position in the container tree.
	 */
	protected void saveState(DialogDataModel model, Container container)
	{
		visit(model, container, "", true); //$NON-NLS-1$
	}

	/** Sets the controls saved by saveState back; controls never saved keep their values. */
	protected void loadState(DialogDataModel model, Container container, NameLabelOption option)
	{
		visit(model, container, "", false); //$NON-NLS-1$
	}

	private void visit(DialogDataModel model, Container container, String path, boolean save)
	{
		Component[] children = container instanceof JSpinner ? new Component[0] : container.getComponents();
		for (int i = 0; i < children.length; i++)
		{
			Component c = children[i];
			String key = path + "/" + i; //$NON-NLS-1$
			Object saved = model.getObject(key);
			if (c instanceof JTextComponent)
			{
				if (save)
					model.putObject(key, ((JTextComponent) c).getText());
				else if (saved != null)
					((JTextComponent) c).setText((String) saved);
			}
			else if (c instanceof AbstractButton && !(c instanceof JButton))
			{
				if (save)
					model.putBoolean(key, ((AbstractButton) c).isSelected());
				else if (saved != null)
					((AbstractButton) c).setSelected((Boolean) saved);
			}
			else if (c instanceof JSpinner)
			{
				if (save)
					model.putObject(key, ((JSpinner) c).getValue());
				else if (saved != null)
					((JSpinner) c).setValue(saved);
			}
			if (c instanceof Container)
			{
				visit(model, (Container) c, key, save);
			}
		}
	}

	@Override
	public void setVisible(boolean visible)
	{
		if (visible)
		{
			loadDialogState();
		}
		super.setVisible(visible);
	}

	private void commandPerformed(String command)
	{
		if ("OK".equals(command) || "PASTE".equals(command)) //$NON-NLS-1$ //$NON-NLS-2$
		{
			if (okPastePressed())
			{
				String syntax = generateSyntax();
				if (syntax != null && !"failed".equals(syntax)) //$NON-NLS-1$
				{
					firePropertyChange("OK".equals(command) ? "runSyntax" : "pasteSyntax", null, syntax); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
				dispose();
			}
		}
		else if ("RESET".equals(command)) //$NON-NLS-1$
		{
			mDataModel = new DialogDataModel();
			if (canBeRecalled())
			{
				sRecalled.put(getIActionKey(), mDataModel);
			}
			loadDialogState();
		}
		else if ("CANCEL".equals(command)) //$NON-NLS-1$
		{
			dispose();
		}
		else if ("HELP".equals(command)) //$NON-NLS-1$
		{
			JOptionPane.showMessageDialog(this, getDialogHelpID(), getResString("HELP"), JOptionPane.INFORMATION_MESSAGE); //$NON-NLS-1$
		}
	}
}
