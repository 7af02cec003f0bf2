package com.qualara.ac.generalizedlinear.admm.distlinkselection;

import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acregres.DesignMatrix;
import com.qualara.ac.generalizedlinear.admm.base.BuildMultipleADMMProcess;
import com.qualara.ac.generalizedlinear.modelselection.distlinkfunselect.DistLinkFuncComb;
import com.qualara.ac.generalizedlinear.modelselection.distlinkfunselect.DistLinkFuncList;
import com.qualara.ac.generalizedlinear.settings.GLESettings;
import com.qualara.analyticframework.api.container.ContainerService;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;

/**
 * Chooses the distribution and link function of a model too large for local fits: ADMM
 * estimates the model for every candidate combination, in parallel, and the one predicting the
 * test part of the records with the smallest average squared error is chosen.
 */
public class DistLinkSelectionProcess {

	private final BuildMultipleADMMProcess build;
	private final DistLinkFuncList distLinkFuncList;

	public DistLinkSelectionProcess(MutableParameters parameters, GLESettings settings, ContainerService containerService,
			RecordChannel cachedData, DistLinkFuncList distLinkFuncList, boolean tgtIsCat, boolean useSample,
			DesignMatrix designMatrix, int[] effectIndex, double[] depFreqCount, VarList varList, double totalFreq) {
		this.build = new BuildMultipleADMMProcess(parameters, settings, containerService, cachedData, tgtIsCat, useSample,
				designMatrix, effectIndex, depFreqCount, varList, totalFreq);
		this.distLinkFuncList = distLinkFuncList;
	}

	public ExecutionPlan getExecutionPlan(ACSerializable mapperSharedData, boolean isLargeP, boolean hasCaseCount) {
		return build.createModelEstPlanForDistLinkList(distLinkFuncList, mapperSharedData, null, null, isLargeP, hasCaseCount);
	}

	public void postAnalyze(DirectorExecutionResults results) {
		build.generateASEValues(results);
	}

	/**
	 * @return the chosen combination, or null before the choice
	 */
	public DistLinkFuncComb getDistLink() {
		int choice = build.getChoice();
		return choice < 0 ? null : distLinkFuncList.getDistLinkFuncList().get(choice);
	}

	public double getMinASE() {
		return build.getMinASE();
	}
}
