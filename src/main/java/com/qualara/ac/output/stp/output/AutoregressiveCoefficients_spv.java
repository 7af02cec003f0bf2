/*
 * Pulls the autoregressive coefficients table out of the SPV converter held in the input container
 * and passes it through unchanged as JSON. extract stores the table and a success flag; validate
 * reports that flag, and generateJSONObject returns the stored table, so extract must run first.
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
 * AutoregressiveCoefficients output object for STP .spv output data
 */
public class AutoregressiveCoefficients_spv implements GeneratorBase {

    /**
     * Starts true, so validate returns true if called before extract.
     */
    private boolean extractSuccess = true;
    private JSONObject mJsonTable;

    @Override
    public Boolean extract(String outputWidgetName, OutputSettingBase outputSettings, InputContainer inputContainer) throws OutputMessageException {
        // A missing SPV container yields null rather than an exception, and both that case and a
        // missing table make extraction fail.
        SPVConverter converter = (SPVConverter) inputContainer.getContainerWithoutException(ContainerType.SPV);
        if (converter != null) {
            mJsonTable = converter.getJsonTableData(OXMLModelDataUtil.OXMLTableType.AUTOREGRESSIVE_COEFFICIENTS.toString());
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
        // No node tree is built; output goes only through generateJSONObject.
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
