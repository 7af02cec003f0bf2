package com.qualara.ac.generalizedlinear.interactiondetection.twowaytestpairseachstrategy;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.generalizedlinear.modelselection.distlinkfunselect.DistLinkFuncComb;
import com.qualara.ac.generalizedlinear.modelselection.variableselection.VariableSelectionMRResult;
import com.qualara.ac.generalizedlinear.settings.GLESettings;
import com.qualara.analyticframework.api.pull.RecordChannel;

import java.io.DataInput;

/**
 * A task of two-way interaction detection: fits the model of the shared effects with the task's
 * distribution and link function and tests its effects (the shared data says which), as a
 * variable selection pass does.
 */
public class BuildModelAndWaldMRResult extends VariableSelectionMRResult {

	private transient DistLinkFuncComb distLinkFuncComb = null;

	public BuildModelAndWaldMRResult() {
	}

	public BuildModelAndWaldMRResult(GLESettings settings, DistLinkFuncComb distLinkFuncComb, VarList varList,
			DataInput sharedData) {
		super(settings, varList, sharedData);
		this.distLinkFuncComb = distLinkFuncComb;
	}

	@Override
	public void processRecordChannel(RecordChannel recordChannel) {
		settings.setDistributionType(distLinkFuncComb.getDistributionType());
		settings.setLinkFunctionType(distLinkFuncComb.getLinkFunctionType());
		settings.setDistParam(distLinkFuncComb.getDistParam());
		settings.setLinkParam(distLinkFuncComb.getLinkParam());
		settings.setScaleParaEstType(distLinkFuncComb.getScaleParaEstType());
		settings.setScaleParaFixedValue(distLinkFuncComb.getFixedScaleParam());
		settings.setNegBinomAncParaEst(distLinkFuncComb.getNegBinomAncParaEst());
		settings.updateEstimatedAncillary();
		super.processRecordChannel(recordChannel);
	}
}
