/*
 * Names the kinds of job as plain constants with no data attached.
 */
package com.qualara.mapreduce.job;

public enum JobType
{
    DATA_PARALLEL, TASK_PARALLEL, PSM_BASE_MODEL_BUILDING, PSM_ENSEMBLING, JOIN, UNION, SAMPLING, SPLIT
}
