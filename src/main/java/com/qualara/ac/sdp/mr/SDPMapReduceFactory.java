/*
 * Chooses job-specific map-reduce pieces by matching a job-name string against the `SDPJobType`
 * names. For the bivariate and data-descriptive jobs, and their multi-key versions, one
 * computation class serves as both mapper and reducer. Only the multi-key jobs also get a
 * finalizer. The plan-building overloads record the job name in the parameters and choose a plan
 * class, handing each plan only the settings it takes. A separate overload always builds the
 * field-filter plan.
 */
package com.qualara.ac.sdp.mr;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmapreduce.Finalizer;
import com.qualara.ac.acmapreduce.MapReduceFactory;
import com.qualara.ac.acmapreduce.Mapper;
import com.qualara.ac.acmapreduce.Reducer;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.sdp.base.MutableParameters;
import com.qualara.ac.sdp.base.SDPPlan;
import com.qualara.ac.sdp.computation.BivariateComputation;
import com.qualara.ac.sdp.computation.BivariateComputationPlan;
import com.qualara.ac.sdp.computation.MultiKeyBivariateComputation;
import com.qualara.ac.sdp.computation.MultiKeyBivariateComputationPlan;
import com.qualara.ac.sdp.datadescriptive.DataDescriptive;
import com.qualara.ac.sdp.datadescriptive.DataDescriptivePlan;
import com.qualara.ac.sdp.datadescriptive.MultiKeyDataDescriptive;
import com.qualara.ac.sdp.datadescriptive.MultiKeyDataDescriptivePlan;
import com.qualara.ac.sdp.settings.DataSummarySettings;
import com.qualara.ac.sdp.settings.SDPJobType;
import com.qualara.ac.sdp.settings.SDPSettings;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;

/**
 * Map Reduce Factory
 *
 */
public class SDPMapReduceFactory implements MapReduceFactory 
{
	public String copyright() 
	{
		return "Copyright Example Company 2011";
	}

	/**
	 * create job specific Mapper
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public Mapper createMapper(String jobName) 
	{		
		// A job name that matches no type leaves this null, so callers get null. A null job name
		// throws `NullPointerException` at the first `equals` call.
		Mapper mapper = null;
		
		if (jobName.equals(SDPJobType.BIVARIATE_COMPUTATION.toString()))
		{
			mapper = new BivariateComputation();
		}
		else if (jobName.equals(SDPJobType.MULTIKEY_BIVARIATE_COMPUTATION.toString()))
		{
			mapper = new MultiKeyBivariateComputation();
		}
		else if (jobName.equals(SDPJobType.DATA_DESCRIPTIVE.toString()))
		{
			mapper = new DataDescriptive();
		}
		else if (jobName.equals(SDPJobType.MULTIKEY_DATA_DESCRIPTIVE.toString()))
		{
			mapper = new MultiKeyDataDescriptive();
		}

		return mapper;
	}

	/**
	 * create job specific Reducer
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public Reducer createReducer(String jobName) 
	{
		Reducer reducer = null;
		// Each branch creates a new instance of the same class that `createMapper` picks, so
		// mapper and reducer are separate objects.
		if (jobName.equals(SDPJobType.BIVARIATE_COMPUTATION.toString()))
		{
			reducer = new BivariateComputation();
		}
		else if (jobName.equals(SDPJobType.MULTIKEY_BIVARIATE_COMPUTATION.toString()))
		{
			reducer = new MultiKeyBivariateComputation();
		}
		else if (jobName.equals(SDPJobType.DATA_DESCRIPTIVE.toString()))
		{
			reducer = new DataDescriptive();
		}
		else if (jobName.equals(SDPJobType.MULTIKEY_DATA_DESCRIPTIVE.toString()))
		{
			reducer = new MultiKeyDataDescriptive();
		}

		return reducer;
	}


    @Override
    public Finalizer createFinalizer(String jobName) 
    {
        // The plain, non-multi-key job types fall through to a null result here, meaning they have
        // no finalizer.
        Finalizer finalizer = null;
        
        if (jobName.equals(SDPJobType.MULTIKEY_BIVARIATE_COMPUTATION.toString()))
        {
            finalizer = new MultiKeyBivariateComputation();
        }
        else if (jobName.equals(SDPJobType.MULTIKEY_DATA_DESCRIPTIVE.toString()))
        {
            finalizer = new MultiKeyDataDescriptive();
        }
        
        return finalizer;
    }
	
	/**
	 * Not supported; always returns null.
	 */
	@Override
	public ExecutionPlan createExecutionPlan(String jobName, Parameters pars,
			ACSerializable mapSharedData, ACSerializable redSharedData) 
	{
		// The base interface signature carries no SDP settings, so this overload is left empty.
		return null;
	}

	public ExecutionPlan createExecutionPlan(String jobName, MutableParameters pars,
			ACSerializable mapSharedData, ACSerializable redSharedData,
			SDPSettings sdpSettings, DataSummarySettings dataSummarySettings) 
	{
		SDPPlan plan = null;
		
		// The job name is written into the caller's parameters as "mrJobType" before the plan is
		// chosen. It is therefore set even when no plan matches and null is returned.
		pars.setParameter(com.qualara.analyticframework.api.parameters.Parameter.makeStringParam("mrJobType", jobName));
		
		if (jobName.equals(SDPJobType.DATA_DESCRIPTIVE.toString()))
		{
			plan = new DataDescriptivePlan(pars, mapSharedData, redSharedData);
		}
		else if (jobName.equals(SDPJobType.MULTIKEY_DATA_DESCRIPTIVE.toString()))
		{
			// Only the multi-key plans get settings: the descriptive plan takes the SDP settings
			// and the bivariate plan takes the data-summary settings. The other plans ignore both.
			plan = new MultiKeyDataDescriptivePlan(pars, mapSharedData, redSharedData, sdpSettings);
		}
		else if (jobName.equals(SDPJobType.BIVARIATE_COMPUTATION.toString()))
		{
			plan = new BivariateComputationPlan(pars, mapSharedData, redSharedData);
		}
		else if (jobName.equals(SDPJobType.MULTIKEY_BIVARIATE_COMPUTATION.toString()))
		{
			plan = new MultiKeyBivariateComputationPlan(pars, mapSharedData, redSharedData, dataSummarySettings);
		}
		
		return plan;
	}

    public ExecutionPlan createExecutionPlan(String jobName, 
                    MutableParameters pars, ACSerializable mapSharedData, 
                    ACSerializable redSharedData,
                    SDPSettings fieldSettings) 
    {
        // Passes null data-summary settings, so a `MULTIKEY_BIVARIATE_COMPUTATION` job built
        // through this overload gets a null settings object.
        return createExecutionPlan(jobName, pars, mapSharedData, redSharedData, fieldSettings, null);
    }

    public ExecutionPlan createExecutionPlan(MutableParameters pars,
                    ACSerializable mapSharedData, ACSerializable redSharedData,
                    SDPSettings fieldSettings, VarList varList) 
    {
        // No job name is taken here and "mrJobType" is not set. The field settings become the
        // plan's `SDPSettings`, which drive its reducer count.
        return new FieldFilterMRPlan(pars, fieldSettings, varList, mapSharedData, redSharedData);
    }

}
