/*
 * Fetches the excluded inputs table from the SPV converter in the input container and returns it
 * unchanged as JSON. extract stores the table and sets the success flag that validate returns;
 * generateJSONObject returns whatever extract stored, which is null if nothing was found.
 */
package com.qualara.ac.output.stp.output;

import com.ibm.json.java.JSONObject;
import com.qualara.ac.output.base.GeneratorBase;
import com.qualara.ac.output.base.InputContainer;
import com.qualara.ac.output.base.OutputSettingBase;
import com.qualara.ac.output.base.tree.NodeBase;
import com.qualara.ac.output.common.exception.OutputMessageException;
import com.qualara.ac.outputcommon.data.ContainerType;
import com.qualara.ac.outputcommon.util.OXMLModelDataUtil;
import com.qualara.ac.outputcommon.util.SPVConverter;

/**
 * ExcludedInputs output object for STP .spv output data
 */
public class ExcludedInputs_spv implements GeneratorBase {

    /**
     * Starts true, so validate returns true until extract has run.
     */
    private boolean extractSuccess = true;
    private JSONObject mJsonTable;

    @Override
    public Boolean extract(String outputWidgetName, OutputSettingBase outputSettings, InputContainer inputContainer) throws OutputMessageException {
        SPVConverter converter = (SPVConverter) inputContainer.getContainerWithoutException(ContainerType.SPV);
        // A missing SPV container is returned as null, not thrown, and it fails extraction the
        // same way a missing table does.
        if (converter != null) {
            mJsonTable = converter.getJsonTableData(OXMLModelDataUtil.OXMLTableType.EXCLUDED_INPUTS.toString());
            if (null == mJsonTable) {
                extractSuccess = false;
            } else {
                extractSuccess = true;
            }
        } else {
            extractSuccess = false;
        }
        return extractSuccess;
    }

    @Override
    public Boolean validate() {
        return extractSuccess;
    }

    @Override
    public NodeBase generate(OutputSettingBase outputSettings) {
        // No node tree is built for this output.
        return null;
    }

    @Override
    public JSONObject generateJSONObject(OutputSettingBase outputSettings) {
        return mJsonTable;
    }

    @Override
    public void setInstance(String meta) {
        // NOOP
    }
}
