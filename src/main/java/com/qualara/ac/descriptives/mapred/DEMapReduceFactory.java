/*
 * Turns a job name into the mapper, reducer, finalizer or execution plan for one of the
 * descriptive statistics jobs. Each create method compares the name against fixed strings and
 * returns a new instance, or null when no branch matches. The same class can serve as mapper,
 * reducer and finalizer for one job, but each call builds a separate object. Only the three
 * multi-key jobs get a finalizer, and only four jobs get a plan. The job name is also written into
 * the parameters under "mrJob" before a plan is built.
 */
package com.qualara.ac.descriptives.mapred;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acmapreduce.Finalizer;
import com.qualara.ac.acmapreduce.MapReduceFactory;
import com.qualara.ac.acmapreduce.Mapper;
import com.qualara.ac.acmapreduce.Reducer;
import com.qualara.ac.descriptives.base.DEPlan;
import com.qualara.ac.descriptives.base.MutableParameters;
import com.qualara.ac.descriptives.datadescriptive.DataDescriptive;
import com.qualara.ac.descriptives.datadescriptive.DataDescriptivePlan;
import com.qualara.ac.descriptives.datadescriptive.MultiKeyDataDescriptive;
import com.qualara.ac.descriptives.datadescriptive.MultiKeyDataDescriptivePlan;
import com.qualara.ac.descriptives.datasummary.DataSummaries;
import com.qualara.ac.descriptives.datasummary.DataSummary;
import com.qualara.ac.descriptives.datasummary.DataSummaryPlan;
import com.qualara.ac.descriptives.datasummary.MultiKeyDataSummaryPlan;
import com.qualara.ac.descriptives.selectionstrategy.MultiKeySelectionStrategy;
import com.qualara.ac.descriptives.selectionstrategy.SelectionStrategy;
import com.qualara.ac.descriptives.settings.FieldSettings;
import com.qualara.ac.descriptives.settings.StatCalcSettings;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;

public class DEMapReduceFactory implements MapReduceFactory {

	public String copyright() {
		return "Copyright Acme Software 2011"; //$NON-NLS-1$
	}

	@Override
	public Mapper createMapper(String jobName) {
		Mapper mapper = null;
		// Calling equals on jobName throws NullPointerException if the name is null; an unknown
		// name returns null.
		if(jobName.equals("multiKeyDataSum"))
			mapper = new DataSummaries();
		else if (jobName.equals("dataSum")) 
			mapper = new DataSummary();
		else if (jobName.equals("dataDes")) 
			mapper = new DataDescriptive();
		else if (jobName.equals("selStrategy")) 
			mapper = new SelectionStrategy();
		else if (jobName.equals("multiKeyDataDes")) 
			mapper = new MultiKeyDataDescriptive();
		else if (jobName.equals("multiKeySelStrategy")) 
			mapper = new MultiKeySelectionStrategy();
		return mapper;
	}

	@Override
	public Reducer createReducer(String jobName) {
		Reducer reducer = null;
		if(jobName.equals("multiKeyDataSum"))
			reducer = new DataSummaries();
		else if (jobName.equals("dataSum"))
			reducer = new DataSummary();
		else if (jobName.equals("dataDes"))
			reducer = new DataDescriptive();
		else if (jobName.equals("selStrategy"))
			reducer = new SelectionStrategy();
		else if (jobName.equals("multiKeyDataDes")) 
			reducer = new MultiKeyDataDescriptive();
		else if (jobName.equals("multiKeySelStrategy")) 
			reducer = new MultiKeySelectionStrategy();
		return reducer;
	}

	@Override
	public Finalizer createFinalizer(String jobName) {
		// "dataSum", "dataDes" and "selStrategy" fall through every branch here and get a null
		// finalizer.
		Finalizer finalizer = null;
		if (jobName.equals("multiKeyDataSum"))
			finalizer = new DataSummaries();
		else if (jobName.equals("multiKeyDataDes"))
			finalizer = new MultiKeyDataDescriptive();		
		else if (jobName.equals("multiKeySelStrategy"))
			finalizer = new MultiKeySelectionStrategy();		
		return finalizer;
	}

	/**
	 * This overload takes read-only Parameters and returns null for every job name.
	 */
	public ExecutionPlan createExecutionPlan(String jobName, Parameters pars,
			ACSerializable mapSharedData, ACSerializable redSharedData) {
		return null;
	}
	
	public ExecutionPlan createExecutionPlan(String jobName, MutableParameters pars, 
			ACSerializable mapSharedData, ACSerializable redSharedData,
			FieldSettings fieldSettings, StatCalcSettings statCalcSettings) {
		DEPlan plan = null;
		// The "mrJob" parameter is written before the name is matched, so pars is changed even
		// when the result is null, as for "selStrategy".
		pars.setParameter(Parameter.makeStringParam("mrJob", jobName));
		if (jobName.equals("multiKeyDataSum"))
			plan = new MultiKeyDataSummaryPlan(pars, redSharedData, fieldSettings);
		else if (jobName.equals("dataSum"))
			plan = new DataSummaryPlan(pars, redSharedData);
		else if (jobName.equals("dataDes"))
			plan = new DataDescriptivePlan(pars, mapSharedData, redSharedData); 
		else if (jobName.equals("multiKeyDataDes"))
			plan = new MultiKeyDataDescriptivePlan(pars, mapSharedData, redSharedData, fieldSettings, statCalcSettings); 
		return plan;
	}

	public ExecutionPlan createExecutionPlan(String jobName, MutableParameters pars, 
			ACSerializable mapSharedData, ACSerializable redSharedData,
			FieldSettings fieldSettings) {
		// Passes null statCalcSettings, so a "multiKeyDataDes" plan built through this overload
		// gets null settings.
		return createExecutionPlan(jobName, pars, mapSharedData, redSharedData, fieldSettings, null);
	}

}
