/*
 * Modal dialog where the user chooses whether to include or exclude fields, and whether to pick
 * the top N fields or those above an importance value. generateSyntax produces no command text; it
 * pushes the choices into the parent frame and returns null on success or "failed". mIsCancel
 * starts true and is cleared only when generateSyntax runs, so callers can use isCancel to learn
 * whether a selection was applied. Radio buttons switch which spinner is enabled. okPastePressed
 * saves the spinner values and enabled states to the dialog data model, and loadDialogState
 * restores them.
 */
package com.qualara.java_client.ui.doc_types.output.model_editor;

import com.qualara.java_client.core.resources.ComponentResBundle;
import com.qualara.java_client.ui.dialogs.common.BaseProcedureDialog;
import com.qualara.java_client.ui.dialogs.common.DialogDataModel;
import com.qualara.java_client.ui.dialogs.common.DialogUtil;
import com.qualara.java_client.ui.dialogs.common.actions.ToggleButtonAction;
import com.qualara.java_client.ui.resources.ResUtil;
import com.qualara.uitools.controls.WindowsButtonGroup;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Dialog called in EPM to select fields to include or exclude, either the top
 * number of fields or those above an importance value.
 * 
 */
public class GenerateFieldSelectionDlg extends BaseProcedureDialog implements ActionListener, ChangeListener
{
	/** The model viewer frame. */
	private ModelViewerFrame mParentFrame;

	/** The include fields radio button. */
	private JRadioButton mIncludeRadio;

	/** The exclude fields radio button. */
	private JRadioButton mExcludeRadio;

	/** The include num fields radio button. */
	private JRadioButton mNumFieldsRadio;

	/** The include by importance radio button. */
	private JRadioButton mImportanceRadio;

	/** The spinner for the number of fields. */
	private JSpinner mNumFieldSpner;

	/** The spinner for importance. */
	private JSpinner mImportanceSpner;
	
	/** The is cancelled flag. */
	private boolean mIsCancel = true;
	
    /**
     * These keys are shared by okPastePressed and loadDialogState; renaming one drops any
     * previously saved value for it.
     */
    private static final String sNumFieldSpinnerId = "NumFieldId"; 
    private static final String sImportanceSpinnerId = "ImportanceId"; 
    private static final String sNumFieldSpinnerState = "NumFieldState"; 
    private static final String sImportanceSpinnerState = "ImportanceState"; 
	
	/**
	 * Instantiates a new generate field selection dialog.
	 * @param parent the parent frame.
	 */
	public GenerateFieldSelectionDlg(ModelViewerFrame parent) {
		super(parent, true, ComponentResBundle.getDefaultResourceBundleName(), "");
		this.setTitle(ResUtil.getString("FIELD_SEL_GENERATE_TITLE"));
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
	public String generateSyntax() {
	    // The flag is cleared up front and set back to true on either failure path.
	    mIsCancel = false;
		// The include/exclude flag reaches the frame before either selection call, even when that
		// call then fails.
		mParentFrame.setIsIncludeFields(mIncludeRadio.isSelected());
		// The two radios share a button group, so at most one of these branches applies.
		if (mNumFieldsRadio.isSelected()) {
			Object sval = mNumFieldSpner.getValue();
			// The integer-based spinner model yields Integer values; any other value type skips
			// the call and is treated as success.
			if ((sval instanceof Integer) && !mParentFrame.setTopFields(((Integer)sval).intValue())) {
			    mIsCancel = true;
				return "failed";
			}
		}
		if (mImportanceRadio.isSelected()){
			Object sval = mImportanceSpner.getValue();
			// The spinner model is built from doubles, so its values are Double.
			if ((sval instanceof Double) && !mParentFrame.setImportanceFields(((Double)sval).doubleValue())) {
			    mIsCancel = true;
				return "failed";
			}
		}
		return null;
	}

	@Override
    public String getIActionKey()
    {
        return "GenerateFieldSelectionDlg";
    }

	@Override
	public String getDialogHelpID()
	{
		return "idh_generate_field_selection_importance";
	}
	
	/** 
	 * actionPerformed function for ActionListener.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// Any radio click enables OK; the include/exclude radios match neither branch and change
		// only that.
		enableOkPaste(true);
		Object source = e.getSource();
		if (source == mNumFieldsRadio) {
			mNumFieldSpner.setEnabled(true);
			mImportanceSpner.setEnabled(false);
		}
		else if (source == mImportanceRadio) {
	        mNumFieldSpner.setEnabled(false);
	        mImportanceSpner.setEnabled(true);
		}
	}
	
	/** 
	 * stateChanged function for ChangeListener.
	 */
	@Override
	public void stateChanged(ChangeEvent e) {
		enableOkPaste(true);		
	}
	
	/**
	 * Get string for resource.
	 * @param resourceId resourceId
	 * @return the resource string
	 */
	public String getResString(String resourceId){
		return ResUtil.getString(resourceId);
	}
	
	@Override
    protected boolean canBeRecalled() {
	    return false;
	}

	/**
	 * True until generateSyntax has run without failing, including when the dialog was closed
	 * without OK.
	 */
	public boolean isCancel()
	{
	    return mIsCancel;
	}

	@Override
    protected boolean okPastePressed()
    {
        // Saves the generic state, then the spinner values and enabled states under the keys
        // above; the constant true means OK is never blocked here.
        DialogDataModel model = getDialogDataModel();
        saveState(model, this);
        model.putObject(sNumFieldSpinnerId, mNumFieldSpner.getValue());
        model.putObject(sImportanceSpinnerId, mImportanceSpner.getValue());
        model.putBoolean(sNumFieldSpinnerState, mNumFieldSpner.isEnabled());
        model.putBoolean(sImportanceSpinnerState, mImportanceSpner.isEnabled());
        return true;
    }

	@Override
    protected void loadDialogState()
    {
	    // Stored values are applied only when present, so on first use the defaults from setup
	    // remain.
	    super.loadDialogState();
        DialogDataModel model = getDialogDataModel();
        loadState(model, this, NameLabelOption.no_override);
        
        Object numFieldSpinnerValue = model.getObject(sNumFieldSpinnerId);
        if (numFieldSpinnerValue != null)
        {
            mNumFieldSpner.setValue(numFieldSpinnerValue);
        }
        
        Object importanceValue = model.getObject(sImportanceSpinnerId);
        if (importanceValue != null)
        {
            mImportanceSpner.setValue(importanceValue);
        }
        
        // The spinners' enabled states are restored separately from their values.
        Boolean isNumFieldsEnabled= model.getBoolean(sNumFieldSpinnerState);
        if (isNumFieldsEnabled != null)
        {
            mNumFieldSpner.setEnabled(isNumFieldsEnabled);
        }
        
        Boolean isImportanceEnabled= model.getBoolean(sImportanceSpinnerState);
        if (isImportanceEnabled != null)
        {
            mImportanceSpner.setEnabled(isImportanceEnabled);
        }
    }
   
	@Override
    protected JPanel setupCmdButtonPanel()
    {
	    // Both Paste and Reset are removed, leaving the remaining default buttons.
	    JPanel pasteButtonPnl = super.setupCmdButtonPanel();
        // we don't need the paste or reset button, remove them
        pasteButtonPnl.remove(getPasteButton());
	    pasteButtonPnl.remove(getResetButton());
	    return pasteButtonPnl;
    }


	/**
	 * Sets up the base panel for this dialog.
	 */
	private void setup(){
		JPanel basePanel = new JPanel();
		basePanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		basePanel.setLayout(new GridBagLayout());
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 0.0;
		gridBagConstraints.weighty = 0.0;
		int anchor = GridBagConstraints.LINE_START;
		Insets insets = new Insets(4, 5, 4, 5);

		//Labels
		JLabel genLabel = new JLabel(ResUtil.getString("FIELD_SEL_GENERATE_MODE") );
		
		mIncludeRadio = new JRadioButton(new ToggleButtonAction(this, "IDS_FIELD_SEL_GENERATE_INCLUDE")); 
		mExcludeRadio = new JRadioButton(new ToggleButtonAction(this, "IDS_FIELD_SEL_GENERATE_EXCLUDE"));
		mNumFieldsRadio = new JRadioButton(new ToggleButtonAction(this, "IDS_FIELD_SEL_GENERATE_TOP_NUMBER"));
		mImportanceRadio =  new JRadioButton(new ToggleButtonAction(this, "IDS_FIELD_SEL_GENERATE_GREATER_THAN"));

		mNumFieldSpner = new JSpinner();
		// Default 10, minimum 1, maximum Integer.MAX_VALUE, step 1.
		mNumFieldSpner.setModel(new SpinnerNumberModel(10, 1, Integer.MAX_VALUE, 1));

		mImportanceSpner = new JSpinner();
		// Default 0.5, range 0 to 1, step 0.1.
		mImportanceSpner.setModel(new SpinnerNumberModel(0.50, 0.00, 1.00, 0.10));

		// Fixes the width at 50 while keeping the spinner's natural height.
		mNumFieldSpner.setPreferredSize(new Dimension(50, mNumFieldSpner.getPreferredSize().height));
		mImportanceSpner.setPreferredSize(new Dimension(50, mImportanceSpner.getPreferredSize().height));

		// create button group, and add buttons
		ButtonGroup includeButtonGroup = new WindowsButtonGroup();
		includeButtonGroup.add(mIncludeRadio);
		includeButtonGroup.add(mExcludeRadio);
		
		//Include fields is default:
		mIncludeRadio.setSelected(true);
		// The importance spinner starts disabled to match the default top-number radio.
		mImportanceSpner.setEnabled(false);

		// create button group, and add buttons
		ButtonGroup numFieldButtonGroup = new WindowsButtonGroup();
		numFieldButtonGroup.add(mNumFieldsRadio);
		numFieldButtonGroup.add(mImportanceRadio);
		
		//Num Fields is default:
		mNumFieldsRadio.setSelected(true);
       
		gridBagConstraints.weightx = 0.0;
		gridBagConstraints.weighty = 0.0;

		//Row 1
		JPanel includePanel = new JPanel();
		FlowLayout layout = new FlowLayout(FlowLayout.LEFT);
		layout.setHgap(10);
		layout.setVgap(0);
		includePanel.setLayout(layout);
		includePanel.add(genLabel);
		includePanel.add(mIncludeRadio);
		includePanel.add(mExcludeRadio);
		// Row 0 combines the mode label and the include/exclude radios in a left-aligned flow
		// panel spanning both columns.
		DialogUtil.addUsingGBL(basePanel, includePanel, gridBagConstraints, 0, 0, 2, 1, anchor, insets);

		//Row 2
		DialogUtil.addUsingGBL(basePanel, mNumFieldsRadio, gridBagConstraints, 0, 1, 1, 1, anchor, new Insets(4, 5, 4, 50));
		DialogUtil.addUsingGBL(basePanel, mNumFieldSpner, gridBagConstraints, 1, 1, 1, 1, anchor, insets);

		//Row 3
		DialogUtil.addUsingGBL(basePanel, mImportanceRadio, gridBagConstraints, 0, 2, 1, 1, GridBagConstraints.LAST_LINE_END, new Insets(4, 5, 4, 40));
		// Giving the last cell both weights lets it absorb spare space, keeping the other rows
		// packed at the top left.
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.weightx = 1.0;
		DialogUtil.addUsingGBL(basePanel, mImportanceSpner, gridBagConstraints, 1, 2, 1, 1, anchor, insets);

		// always enabled
        enableOkPaste(true);
		// Listeners are attached only after the default selections are made.
		addListeners();
		this.add(basePanel);
	}
	
	/**
	 * Adds the listeners.
	 */
	private void addListeners() {
		mIncludeRadio.addActionListener(this);
		mExcludeRadio.addActionListener(this);
		mNumFieldsRadio.addActionListener(this);
		mImportanceRadio.addActionListener(this);
		mNumFieldSpner.addChangeListener(this);
		mImportanceSpner.addChangeListener(this);
	}

}
