/*
 * Dialog that takes a variable name and runs or pastes a command that computes that variable as
 * true for records in any of the selected clusters, then filters by it. The cluster values and the
 * member variable name are captured from the parent frame at construction. Name checks and
 * execution go through the frame's viewer item.
 */
package com.qualara.java_client.ui.doc_types.output.model_editor;

import com.qualara.java_client.ui.dialogs.common.DialogUtil;
import com.qualara.java_client.ui.resources.ResUtil;
import com.qualara.uitools.dialogs.BaseFilterDlg;

/**
 * The FilterRecordsDlg class provides the Filter Records dialog for the Model Viewer.
 */
public class FilterRecordsDlg extends BaseFilterDlg
{
    private String[] mSelectedClusters;
    private String mClusterVarName;
    
    /**
     * Instantiates a new filter records dialog object.
     * 
     * @param parent the parent object
     * @param selectedClusters the list of selected clusters
     */
    FilterRecordsDlg(ModelViewerFrame parent, String[] selectedClusters)
    {
        super(parent, ResUtil.getString("model_filter_title"), true);

        // The cluster fields are assigned only after finalizeInit returns, so they are still null
        // while it runs.
        finalizeInit();

        mSelectedClusters = selectedClusters;
        mClusterVarName = parent.getMemberVarName();
    }
    
    @Override
    protected void init()
    {
        mHelpTextLabel.setText(ResUtil.getString("model_filter_direct"));
        mNameLabel.setText(ResUtil.getString("model_filter_fieldlabel"));

        FilterAction filterAction = (FilterAction)mHelpButton.getAction();
        filterAction.setHelpId("idh_cluster_filter_cases");
        DialogUtil.setupMacHelpButton(mHelpButton);
    }
    
    @Override
    protected int isValidVarName(String varName)
    {
        ModelViewerFrame modelViewerFrame = (ModelViewerFrame)this.getParent();
        if (modelViewerFrame != null)
        {
            return modelViewerFrame.getViewerItem().isValidVarName(varName);
        }
        
        // Without a parent frame, 0 is returned.
        return 0;
    }
    
    @Override
    protected void proceedOKOrPaste(boolean pastePressed)
    {
        String cmd = generateSyntax(mVarNameEdit.getText());
        ModelViewerFrame modelViewerFrame = (ModelViewerFrame)this.getParent();
        modelViewerFrame.getViewerItem().pasteOrRunSyntax(cmd, pastePressed);
        
        // The feedback popup appears only when the command is run, not when it is pasted.
        if (!pastePressed)
        {
            String title = ResUtil.getString("model_filter_feedback_title");
            String msg = ResUtil.getString("model_filter_feedback_msg");
            this.popupFeedbackOnFinish(title, msg);
        }
    }

    /**
     * Example: name flt, member variable cl, clusters 1 and 3 give "USE ALL.\nCOMPUTE flt=(cl=1|
     * cl=3).\nFILTER BY flt.\nEXECUTE.\n".
     */
    private String generateSyntax(String vname)
    {
        String baseRecordString = getBaseRecordString();
        String cmd = "USE ALL.";
        cmd += "\nCOMPUTE " + vname + "=(";
        cmd += baseRecordString;
        cmd += ").\nFILTER BY " + vname + ".\nEXECUTE.\n";
        return cmd;
    }
    
    private String getBaseRecordString()
    {
        String baseRecordString = "";
        // An empty cluster array leaves the string empty, giving "COMPUTE flt=()".
        for (int i = 0; i < mSelectedClusters.length; i++)
        {
            if (i > 0)
            {
                baseRecordString += "| ";
            }
            
            baseRecordString += mClusterVarName + "=" +  mSelectedClusters[i];
        }
        return baseRecordString;
    }
}
