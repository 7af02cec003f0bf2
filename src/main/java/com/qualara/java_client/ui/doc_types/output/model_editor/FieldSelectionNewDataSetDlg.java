/*
 * Modal dialog that asks for a dataset name and builds a command that copies the active data under
 * that name, activates the copy and keeps or drops the fields chosen in the parent model viewer
 * frame. The constructor builds the controls, packs and shows the dialog. While the user types,
 * keyReleased enables OK only for a non-empty name. On OK, okPastePressed validates the name and
 * generateSyntax asks the frame for the field list. loadDialogState proposes a default name that
 * no open dataset already uses.
 */
package com.qualara.java_client.ui.doc_types.output.model_editor;

import com.qualara.java_client.core.documents.data.DataMgr;
import com.qualara.java_client.core.documents.data.DatasetNameValidator;
import com.qualara.java_client.core.resources.ComponentResBundle;
import com.qualara.java_client.ui.dialogs.common.BaseProcedureDialog;
import com.qualara.java_client.ui.dialogs.common.DialogUtil;
import com.qualara.java_client.ui.dialogs.common.SyntaxUtil;
import com.qualara.java_client.ui.resources.ResUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Dialog called in EPM to specify a new dataset to create containing the selected fields.
 * 
 */
public class FieldSelectionNewDataSetDlg extends BaseProcedureDialog implements KeyListener
{
	/** The model viewer frame. */
	private ModelViewerFrame mParentFrame;
	
	/** The dataset name text field. */
	private JTextField mDatasetNameTxt;

	/**
	 * Instantiates a new field selection new dataset dialog.
	 * @param parent the parent frame.
	 */
	public FieldSelectionNewDataSetDlg(ModelViewerFrame parent)
	{
		super(parent, true, ComponentResBundle.getDefaultResourceBundleName(), "");
		this.setTitle(ResUtil.getString("FIELD_SEL_NEW_DATASET_TITLE"));
		mParentFrame = parent;
		setup();
		pack();
		setLocationRelativeTo(parent);
		setVisible(true);
	}
	
	/**
	 * @see com.qualara.java_client.ui.dialogs.common.BaseProcedureDialog#generateSyntax()
	 */
	@Override
	public String generateSyntax()
	{
		// An empty name yields null before the parent frame is queried.
		if ((mDatasetNameTxt == null) || (mDatasetNameTxt.getText().length() == 0))
		{
			return null;
		}
		String datasetName = mDatasetNameTxt.getText();
		String indent = "  ";
		
		String cmd = "DATASET COPY " + datasetName + ".\n";
		cmd += "DATASET ACTIVATE ";
		cmd += datasetName + ".\n";
		cmd += "ADD FILES FILE=* ";
		// getFieldsList reports success through this holder's isSuccess flag; the returned list
		// itself may still be null.
		final ModelViewerFrame.ReturnResult result = new ModelViewerFrame.ReturnResult();
		String fieldsStr = mParentFrame.getFieldsList(result);
		
		if (!result.isSuccess)
		{
			// The literal "failed" is returned instead of command text, which keeps this case
			// apart from the null returned for an empty name.
			return "failed";
		}
        
        // With no field list, no KEEP or DROP clause is written and ADD FILES takes all fields.
        // Example: name Sales, fields "a b", include mode gives "DATASET COPY Sales.\nDATASET
        // ACTIVATE Sales.\nADD FILES FILE=*   /KEEP a b.\nEXECUTE" followed by the terminator.
        if (fieldsStr != null)
        {
        	cmd += indent;
    		// The include/exclude flag lives on the frame; GenerateFieldSelectionDlg sets it
    		// through setIsIncludeFields.
    		if (mParentFrame.isIncludeFields())
    		{
    			cmd += "/KEEP ";
    		}
    		else
    		{
    			cmd += "/DROP ";
    		}
    		cmd += fieldsStr;
        }
        
        cmd += ".\n";
        cmd += "EXECUTE";
        cmd = cmd.trim() + SyntaxUtil.terminateSyntax();
		return cmd;
	}
	
	@Override
    public String getIActionKey()
    {
        return "FieldSelectionNewDataSetDlg";
    }

	@Override
	public String getDialogHelpID()
	{
		return "idh_generate_field_selection_input_target";
	}
	
	/** 
	 * keyTyped function for keyListener.
	 */
	@Override
	public void keyTyped(KeyEvent e)
	{
	}

	/** 
	 * keyPressed function for keyListener.
	 */
	@Override
	public void keyPressed(KeyEvent e)
	{
	}

	/** 
	 * keyReleased function for keyListener.
	 */
	@Override
	public void keyReleased(KeyEvent e)
	{
	    // Runs after every key release, so OK/Paste tracks whether the name field is currently
	    // non-empty.
	    if (mDatasetNameTxt != null) {
	        super.enableOkPaste(mDatasetNameTxt.getText().length() > 0);
	    } else {
	        super.enableOkPaste(false);
	    }
	}

	@Override
    protected boolean canBeRecalled() {
	    return false;
	}

	/**
	 * @see com.qualara.java_client.ui.dialogs.common.BaseProcedureDialog#okPastePressed()
	 */
	@Override
	public boolean okPastePressed()
	{
		// OK is accepted only when the validator returns 1; an empty name is rejected without
		// calling the validator.
		if ((mDatasetNameTxt != null) && (mDatasetNameTxt.getText().length() != 0))
		{
		    return (DatasetNameValidator.validateDatasetName(mDatasetNameTxt.getText(), this) == 1);
		}
		return false;
	}

	/**
	 * @see com.qualara.java_client.ui.dialogs.common.BaseProcedureDialog#loadDialogState()
	 */
	@Override
    protected void loadDialogState()
    {
        loadState(getDialogDataModel(), this, NameLabelOption.no_override);
        ArrayList<String> datasetNameList = new ArrayList<String>();
        // Candidate numbering starts at the number of open datasets.
        int datasetCount = DataMgr.getDataMgr().getDataDocumentCount();
        for (int i = 0; i < datasetCount; ++i)
        {
            datasetNameList.add(DataMgr.getDataMgr().getDataDocument(i).getDatasetName());
        }
        // Post-increment: the first candidate uses the current count. Example: three open datasets
        // named DataSet1, DataSet2 and DataSet3 give DataSet3 first; it is taken, so DataSet4 is
        // chosen.
        int datasetNamePostfix = datasetCount++;
        String datasetName = "DataSet" + datasetNamePostfix;
        // The check against existing names is case-sensitive, because it uses List.contains.
        while (datasetNameList.contains(datasetName))
        {
            datasetNamePostfix = datasetCount++;
            datasetName = "DataSet" + datasetNamePostfix;
        }
        // This relies on setup having already created the text field.
        mDatasetNameTxt.setText(datasetName);
    }
	
	/**
	 * @see com.qualara.java_client.ui.dialogs.common.BaseProcedureDialog#setupCmdButtonPanel()
	 */
	@Override
    protected JPanel setupCmdButtonPanel()
    {
        // Get the default command button panel
        JPanel cmdButtonPanel = super.setupCmdButtonPanel();
        // we don't need the reset button, remove it
        cmdButtonPanel.remove(getResetButton());
        // Only Reset is removed, so Paste stays available in this dialog.
        return cmdButtonPanel;
    }

	/**
	 * Sets up the base panel for this dialog.
	 */
	private void setup()
	{
		final JPanel basePanel = new JPanel();
		basePanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		basePanel.setLayout(new GridBagLayout());
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 0.0;
		gridBagConstraints.weighty = 0.0;
		int anchor = GridBagConstraints.LINE_START;
		Insets insets = new Insets(4, 5, 4, 5);
		
		JLabel genLabel = new JLabel(ResUtil.getString("FIELD_SEL_NEW_DATASET_DESCRIPTION"));
		JLabel nameLabel = new JLabel(ResUtil.getString("IDS_FIELD_SEL_NEW_DATASET_DATASET_NAME"));
		nameLabel.setDisplayedMnemonic(ResUtil.getAccessKey("IDS_FIELD_SEL_NEW_DATASET_DATASET_NAME").intValue());
		
		mDatasetNameTxt = new JTextField(30);
		// Registering this dialog as key listener is what drives keyReleased and the OK/Paste
		// enabling.
		mDatasetNameTxt.addKeyListener(this);
		nameLabel.setLabelFor(mDatasetNameTxt);
				
		// Row 0 holds the description across two columns; row 1 holds the name label in column 0
		// and the field in column 1.
		int gridX = 0, gridY = 0, gridWidth = 2, gridHeight = 1;
		gridBagConstraints.weighty = 0.0;
		DialogUtil.addUsingGBL(basePanel, genLabel, gridBagConstraints, gridX, gridY,
			gridWidth, gridHeight, anchor, insets);
		gridY++;
		
		gridWidth = 1;
		DialogUtil.addUsingGBL(basePanel, nameLabel, gridBagConstraints,
				gridX, gridY, gridWidth, gridHeight, anchor,  new Insets(4, 5, 25, 5));
		// A vertical weight of 1 lets the name field's row take any extra height.
		gridBagConstraints.weighty = 1.0;
		gridX = 1;
		DialogUtil.addUsingGBL(basePanel, mDatasetNameTxt, gridBagConstraints,
				gridX, gridY, gridWidth, gridHeight, GridBagConstraints.LAST_LINE_END, new Insets(4, 5, 25, 5));
		
		add(basePanel);
		// OK/Paste starts enabled before any key is typed, even though keyReleased would disable
		// it for an empty field.
		super.enableOkPaste(true);
	}
}
