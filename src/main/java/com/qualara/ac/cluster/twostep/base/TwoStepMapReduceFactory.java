/*
 * Turns a job name, through MapReduceJob.fromString, into the two-step object for each stage:
 * finalizer, mapper, reducer, execution plan and the result types. FEATURE_SELECTION and
 * DISTRIBUTION_CLUSTERING share the same finalizer, mapper, reducer, plan and mapper-result
 * classes, each built for its job where the constructor takes one. Reducer and finalizer results
 * use a different class for each job. A job value not listed in a switch returns null.
 * TwoStepMapComponent and TwoStepReduceComponent call createMapper and createReducer with the job
 * name they read in init.
 */
package com.qualara.ac.cluster.twostep.base;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.acmapreduce.Finalizer;
import com.qualara.ac.acmapreduce.IteratorUpdatableResult;
import com.qualara.ac.acmapreduce.MapReduceFactory;
import com.qualara.ac.acmapreduce.MapReduceResult;
import com.qualara.ac.acmapreduce.Mapper;
import com.qualara.ac.acmapreduce.Reducer;
import com.qualara.ac.cluster.twostep.mapreduce.DCFinalizerResult;
import com.qualara.ac.cluster.twostep.mapreduce.DCReducerResult;
import com.qualara.ac.cluster.twostep.mapreduce.FSFinalizerResult;
import com.qualara.ac.cluster.twostep.mapreduce.FSReducerResult;
import com.qualara.ac.cluster.twostep.mapreduce.MapperResult;
import com.qualara.ac.cluster.twostep.mapreduce.TwoStepFinalizer;
import com.qualara.ac.cluster.twostep.mapreduce.TwoStepMapper;
import com.qualara.ac.cluster.twostep.mapreduce.TwoStepReducer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datarecord.Record;

public class TwoStepMapReduceFactory implements MapReduceFactory {
    public String copyright() {return "Copyright IBM Corp. 2011";}

	@Override
	public Finalizer createFinalizer(String jobName) {
		// Same as the two-argument form, with no message service.
		return createFinalizer(jobName, null);
	}

	@Override
	public Finalizer createFinalizer(String jobName, ACMessageService msgService) {
		Finalizer result = null;
		MapReduceJob mrJob = MapReduceJob.fromString(jobName);
		switch (mrJob) {
        case FEATURE_SELECTION:
        case DISTRIBUTION_CLUSTERING: {
            // Both jobs use TwoStepFinalizer, told which job it serves and given the message
            // service, which may be null.
            result = new TwoStepFinalizer(mrJob, msgService);
            break;
        }
		}
		return result;
	}

	@Override
    public Mapper createMapper(String jobName) {
		Mapper result = null;
		MapReduceJob mrJob = MapReduceJob.fromString(jobName);
		switch (mrJob) {
        case FEATURE_SELECTION:
        case DISTRIBUTION_CLUSTERING: {
        	// One mapper class serves both jobs and branches on the job passed to its constructor.
        	result = new TwoStepMapper(mrJob);
        	break;
        }
		}
		return result;
	}
	
	@Override
    public Reducer createReducer(String jobName) {
		Reducer result = null;
		MapReduceJob mrJob = MapReduceJob.fromString(jobName);
		switch (mrJob) {
        case FEATURE_SELECTION:
        case DISTRIBUTION_CLUSTERING: {
        	result = new TwoStepReducer(mrJob);
        	break;
        }
		}
		return result;
	}
	
	@Override
	public ExecutionPlan createExecutionPlan(String jobName, Parameters pars,
			ACSerializable mapSharedData, ACSerializable redSharedData) {
		// Both jobs build the same plan with the same arguments. The plan carries the map and
		// reduce shared data to the components.
		TwoStepMapReduceStatePlan plan = null;
		MapReduceJob mrJob = MapReduceJob.fromString(jobName);
		switch (mrJob) {
        case FEATURE_SELECTION: {
        	plan = new TwoStepMapReduceStatePlan(pars, mapSharedData, redSharedData);
        	break;
        }
        case DISTRIBUTION_CLUSTERING:{
        	plan = new TwoStepMapReduceStatePlan(pars, mapSharedData, redSharedData);
        	break;
        }
		}
		return plan;
	}
	
	@Override
	public IteratorUpdatableResult createMRResult(String jobName) {
		IteratorUpdatableResult result = null;
		MapReduceJob mrJob = MapReduceJob.fromString(jobName);
		switch (mrJob) {
        case FEATURE_SELECTION:
    	case DISTRIBUTION_CLUSTERING: {
    		// Both jobs start from an empty MapperResult tagged with the job.
    		result = new MapperResult(mrJob);
		}
		}
		return result;
	}
	
	@Override
	public IteratorUpdatableResult createMRResult(String jobName, Record record) {
		IteratorUpdatableResult result = null;
		MapReduceJob mrJob = MapReduceJob.fromString(jobName);
		switch (mrJob) {
		case FEATURE_SELECTION:
		case DISTRIBUTION_CLUSTERING: {
        	// Rebuilds a MapperResult from a serialized record, with the same class for either
        	// job.
        	result = (IteratorUpdatableResult) ACSerializationUtils.readObject(MapperResult.class, record);
		}
		}
		return result;
	}
	
	@Override
	public MapReduceResult createReduceResult(String jobName) {
		MapReduceResult result = null;
    MapReduceJob mrJob = MapReduceJob.fromString(jobName);
    switch (mrJob) {
    case FEATURE_SELECTION: {
        // Each job has its own reduce result class. The record-reading form below must read the
        // same class for that job, or deserialization would use the wrong type.
        result = new FSReducerResult();
        break;
    }
    case DISTRIBUTION_CLUSTERING: {
        result = new DCReducerResult();
        break;
    }
    }
		return result;
	}
	
	@Override
	public MapReduceResult createReduceResult(String jobName, Record record) {
        MapReduceResult result = null;
        MapReduceJob mrJob = MapReduceJob.fromString(jobName);
        switch (mrJob) {
        case FEATURE_SELECTION: {
            result = (MapReduceResult) ACSerializationUtils.readObject(
                    FSReducerResult.class, record);
            break;
        }
        case DISTRIBUTION_CLUSTERING: {
            result = (MapReduceResult) ACSerializationUtils.readObject(
                    DCReducerResult.class, record);
            break;
        }
        }
        return result;
    }
	
	@Override
	public MapReduceResult createFinalizeResult(String jobName, ACMessageService msgService) {
	    MapReduceResult result = null;
	    MapReduceJob mrJob = MapReduceJob.fromString(jobName);
	    switch (mrJob) {
	    case FEATURE_SELECTION: {
	        result = new FSFinalizerResult();
	        break;
	    }
	    case DISTRIBUTION_CLUSTERING: {
	        // Only the distribution-clustering finalizer result is given the message service.
	        DCFinalizerResult dcr = new DCFinalizerResult();
	        dcr.setMsgService(msgService);
	        result = dcr;
	        break;
	    }
	    }
	    return result;
	}
}
