package com.qualara.ac.generalizedlinear.base;

import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.generalizedlinear.settings.GLESettings;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;

/**
 * A stage of the generalized linear engine that the engine's director runs job by job: it
 * chooses the next map-reduce job and its plan, is handed that job's results and says when it is
 * done. The settings and variables it ends with are those the director goes on with.
 */
public interface GLEBaseDirector {

	/**
	 * Chooses the first job.
	 */
	void init();

	/**
	 * @return the plan of the current job (the job's parameters are written into parameters)
	 */
	ExecutionPlan getExecutionPlan(MutableParameters parameters);

	/**
	 * @return the empty result object the job's output is read into, or null when the job's
	 *         results are read otherwise
	 */
	ACSerializable createFinalizerResult();

	/**
	 * Reads the job's output into finalizerResult (or takes data results from it).
	 *
	 * @return a data result to hand on, or null
	 */
	DirectorExecutionResults.Result beforeConsume(DirectorExecutionResults results, ACSerializable finalizerResult);

	/**
	 * Moves on with the job's result and chooses the next job.
	 */
	void consumeMRResults(ACSerializable finalizerResult);

	/**
	 * Called once the stage is done.
	 */
	void afterConsume();

	boolean isFinish();

	MapReduceJob getMapReduceJob();

	GLESettings getSettings();

	VarList getVarList();

	DataModel getDataModel();
}
