package com.qualara.ac.generalizedlinear.interactiondetection.twowaytestpairseachstrategy;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.generalizedlinear.modelselection.variableselection.VariableSelectionMRResult;
import com.qualara.ac.generalizedlinear.settings.GLESettings;

import java.io.DataInput;

/**
 * A task of two-way interaction detection: score tests of the candidate interactions the shared
 * data names against the fitted model of the main effects.
 */
public class TestAllCandidateMRResult extends VariableSelectionMRResult {

	public TestAllCandidateMRResult() {
	}

	public TestAllCandidateMRResult(GLESettings settings, VarList varList, DataInput sharedData) {
		super(settings, varList, sharedData);
	}
}
