/*
 * Stand-in for the client host's UI toolkit (com.qualara.uitools), which is not part of this
 * program: the base of the dialogs that filter records into a new field.
 */
package com.qualara.uitools.dialogs;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A dialog asking for the name of the filter field: OK and Paste go on (proceedOKOrPaste) when
 * isValidVarName gives 1 for the name, Cancel closes. Subclasses fill the labels in init, which
 * finalizeInit runs before laying the dialog out.
 */
@SuppressWarnings("serial")
public abstract class BaseFilterDlg extends JDialog {
    protected final JLabel mHelpTextLabel = new JLabel();
    protected final JLabel mNameLabel = new JLabel();
    protected final JTextField mVarNameEdit = new JTextField(20);
    protected final JButton mHelpButton = new JButton(new FilterAction());

    /** Shows the help topic of the dialog. */
    public static class FilterAction extends AbstractAction {
        private String mHelpId;

        public FilterAction() {
            super("Help");
        }

        public void setHelpId(String helpId) {
            mHelpId = helpId;
        }

        public void actionPerformed(ActionEvent e) {
            JOptionPane.showMessageDialog(null, "Help topic " + mHelpId);
        }
    }

    public BaseFilterDlg(Frame parent, String title, boolean modal) {
        super(parent, title, modal);
    }

    protected abstract void init();

    /** 1 when the name may be used. */
    protected abstract int isValidVarName(String varName);

    protected abstract void proceedOKOrPaste(boolean pastePressed);

    protected void finalizeInit() {
        init();
        JPanel name = new JPanel(new BorderLayout(5, 5));
        name.add(mNameLabel, BorderLayout.WEST);
        name.add(mVarNameEdit, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new GridLayout(1, 4, 5, 5));
        buttons.add(new JButton(new AbstractAction("OK") {
            public void actionPerformed(ActionEvent e) {
                proceed(false);
            }
        }));
        buttons.add(new JButton(new AbstractAction("Paste") {
            public void actionPerformed(ActionEvent e) {
                proceed(true);
            }
        }));
        buttons.add(new JButton(new AbstractAction("Cancel") {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        }));
        buttons.add(mHelpButton);
        getContentPane().add(mHelpTextLabel, BorderLayout.NORTH);
        getContentPane().add(name, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
    }

    private void proceed(boolean paste) {
        if (isValidVarName(mVarNameEdit.getText()) == 1) {
            proceedOKOrPaste(paste);
            dispose();
        }
    }

    protected void popupFeedbackOnFinish(String title, String message) {
        JOptionPane.showMessageDialog(this, message, title, JOptionPane.INFORMATION_MESSAGE);
    }
}
