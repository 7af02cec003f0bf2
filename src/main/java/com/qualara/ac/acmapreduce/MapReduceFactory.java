package com.qualara.ac.acmapreduce;

import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.accode.ACMessageService;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datarecord.Record;

/**
 * Makes the pieces of an analysis' map-reduce jobs, by job name: the mappers, reducers and
 * finalizers, and, for factories that build them, the execution plans and the partial results of
 * the jobs. The defaults of the optional methods stand for a factory without such pieces: they
 * return null, as the factories do for a job they have nothing for.
 */
public interface MapReduceFactory {

    Mapper createMapper(String jobName);

    Reducer createReducer(String jobName);

    Finalizer createFinalizer(String jobName);

    /**
     * A finalizer that reports its messages through msgService; by default the finalizer of
     * createFinalizer(jobName).
     */
    default Finalizer createFinalizer(String jobName, ACMessageService msgService) {
        return createFinalizer(jobName);
    }

    /**
     * The plan of the job, given the shared data for its mappers and reducers.
     */
    default ExecutionPlan createExecutionPlan(String jobName, Parameters pars,
            com.qualara.ac.acbase.serialization.ACSerializable mapSharedData,
            com.qualara.ac.acbase.serialization.ACSerializable redSharedData) {
        return null;
    }

    /**
     * The plan of the job for shared data of the flat ACSerializable type; by default the plan
     * the other createExecutionPlan makes.
     */
    default ExecutionPlan createExecutionPlan(String jobName, Parameters pars,
            com.qualara.ac.acbase.ACSerializable mapSharedData,
            com.qualara.ac.acbase.ACSerializable redSharedData) {
        return createExecutionPlan(jobName, pars, (com.qualara.ac.acbase.serialization.ACSerializable) mapSharedData,
                (com.qualara.ac.acbase.serialization.ACSerializable) redSharedData);
    }

    /**
     * A new, empty partial result of a map task of the job.
     */
    default MapReduceResult createMRResult(String jobName) {
        return null;
    }

    /**
     * The map task result the record holds.
     */
    default IteratorUpdatableResult createMRResult(String jobName, Record record) {
        return null;
    }

    /**
     * A new, empty reduce result of the job.
     */
    default MapReduceResult createReduceResult(String jobName) {
        return null;
    }

    /**
     * The reduce result the record holds.
     */
    default MapReduceResult createReduceResult(String jobName, Record record) {
        return null;
    }

    /**
     * A new, empty final result of the job, reporting its messages through msgService.
     */
    default MapReduceResult createFinalizeResult(String jobName, ACMessageService msgService) {
        return null;
    }

    /**
     * The copyright notice of the implementation; implementations may name their own.
     */
    default String copyright() {
        return ACConstants.COPYRIGHT;
    }
}
