/*
 * Picks the execution plan for a run from flags in Settings. The univariate flag is checked before
 * the task-parallel flag, so a univariate run never gets a multivariate plan. Within either
 * family, task parallel is chosen over data parallel.
 */
package com.qualara.ac.tsc.mapreduce;

import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.tsc.settings.Settings;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class PlanFactory {
	public String copyright(){ return "Copyright IBM Corp. 2011"; }
	private static final Logger log = Logger.getLogger(PlanFactory.class);
	public static ExecutionPlan createMultiExecutionPlan(Settings settings,
												 MutableParameters parameters,
												 ContainerChannel containerChannel,
												 VarList varList){
		ExecutionPlan execPlan = null;
		if(settings.isUniModel()){
			if(log.isEnabledFor(Level.DEBUG))log.debug("data parallel for univariate arima model");
			execPlan = createUniExecutionPlan(settings, parameters, containerChannel, varList);
		}else if(settings.isUseTaskParallel()){
			if(log.isEnabledFor(Level.DEBUG))log.debug("task parallel");
			execPlan = (ExecutionPlan) new MultiTaskParallelPlan(parameters, containerChannel, settings);
		}else{
			if(log.isEnabledFor(Level.DEBUG))log.debug("data parallel");
			// The map shared data from settings must be a MapperState because the plan's
			// constructor casts it; varList goes in as the reducer shared data.
			execPlan = (ExecutionPlan) new MultiDataParallelPlan(parameters,
								   settings.getMapShareData(),
								   varList,
								   containerChannel,
								   settings);
		}
		return execPlan;
	}
	/**
	 * Also callable directly; chooses the univariate task-parallel plan when task parallel is on,
	 * otherwise UniPlan.
	 */
	public static ExecutionPlan createUniExecutionPlan(Settings settings,
			 MutableParameters parameters,
			 ContainerChannel containerChannel,
			 VarList varList){
		ExecutionPlan execPlan = null;
		if(settings.isUseTaskParallel()){
			if(log.isEnabledFor(Level.DEBUG))log.debug("task parallel for univariate model");
			execPlan = (ExecutionPlan) new UniTaskParallelPlan(parameters, containerChannel, settings);
		}
		else{
			if(log.isEnabledFor(Level.DEBUG))log.debug("data parallel for univariate model");
			execPlan = (ExecutionPlan) new UniPlan(parameters, containerChannel, settings);
		}
		return execPlan;
	}
}
