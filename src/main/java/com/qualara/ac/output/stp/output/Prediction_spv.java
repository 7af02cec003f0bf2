/*
 * Provides the prediction table as JSON taken from the SPV converter. extract looks up the
 * PREDICTION table and records whether it was found, and validate reports that result.
 * generateJSONObject returns the stored table unchanged, which is null until a table has been
 * found.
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

public class Prediction_spv implements GeneratorBase{
	/**
	 * Starts true and is overwritten by each extract call.
	 */
	private boolean extractSuccess = true;
	private JSONObject mJsonTable;


	@Override
	public Boolean extract(String outputWidgetName, OutputSettingBase outputSettings,
			InputContainer inputContainer) throws OutputMessageException {
		SPVConverter converter = (SPVConverter) inputContainer.getContainerWithoutException(ContainerType.SPV);
		if (converter != null) {
			mJsonTable = converter.getJsonTableData(OXMLModelDataUtil.OXMLTableType.PREDICTION.toString());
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
	public JSONObject generateJSONObject(OutputSettingBase outputSettings) {
		
		return mJsonTable;
	}

	@Override
	public NodeBase generate(OutputSettingBase outputSettings) {
		// Only JSON output is produced, so the tree form is null.
		return null;
	}

	@Override
	public void setInstance(String meta) {

	}
}
