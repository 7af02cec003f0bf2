/*
 * Gathers the fixed names used across the generalized linear engine: the module id, component ids
 * built by appending suffixes to it, component descriptions, data channel names, job-type values
 * and user parameter names.
 */
package com.qualara.ac.generalizedlinear.base;

/**
 * Generalized Linear Engine constants.
 */
public interface GLEConstants
{
    //////////////////////////////////////////////////////////////////////////////
    // some constants about the module, component and data channel names
    //////////////////////////////////////////////////////////////////////////////
    String NAME = "Generalized Linear Engine";

    String MODULE_ID = "generalizedLinear";

    /**
     * Component ids are MODULE_ID plus a suffix; for example, MAPPER_COMPONENT_ID is
     * "generalizedLinear_mapper", and this single-component id is the module id with only a
     * trailing underscore.
     */
    String SINGLE_COMPONENT_ID = MODULE_ID+"_";

    String SINGLE_COMPONENT_DESCRIPTION = "generalized linear engine";

    String MAPPER_COMPONENT_ID = MODULE_ID+"_mapper";

    String TASKPARAL_MAPPER_COMPONENT_ID = MODULE_ID+"_taskParal_mapper";

    String LITE_MAPPER_COMPONENT_ID = MODULE_ID+"_lite_mapper";

    String MAPPER_COMPONENT_DESCRIPTION = "mapper component of generalized linear engine";

    String REDUCER_COMPONENT_ID = MODULE_ID+"_reducer";

    String REDUCER_COMPONENT_DESCRIPTION = "reducer component of generalized linear engine";

    /**
     * The iterative director reuses the bare module id, which makes it the one component id here
     * with no suffix.
     */
    String ITERATIVE_DIRECTOR_COMPONENT_ID = MODULE_ID;

    String ITERATIVE_DIRECTOR_COMPONENT_DESCRIPTION = "iterative director component of generalized linear engine";

    String OUTPUT_CONTAINERCHANNEL_NAME = "outputContainerChannel";

    String MAPPER_OUTPUT_RECORDCHANNEL_NAME = "mapResultsChannel";

    String MAPPER_OUTPUT_RECORDCHANNEL_KEYNAME = "mapResultsKey";

    /**
     * The name that the task-parallel mapper's setInputData matches to pick out the shared-data
     * channel.
     */
    String MAPPER_SHAREDDATE_NAME = "mapSharedDataChannel";

    String REDUCER_SHAREDDATE_NAME = "redSharedDataChannel";

    String SHARED_DATA_SOURCE_TASKPARAL = "SharedDataSource";

    /**
     * Holds the same string as DEFAULT_INPUT_RECORDCHANNEL_NAME, so a channel named
     * "pushRecordChannel" matches both constants.
     */
    String DEFAULT_REDUCER_INPUT_RECORDCHANNEL_NAME = "pushRecordChannel";

    String REDUCER_OUTPUT_RECORDCHANNEL_NAME = "redResultsChannel";

    String REDUCER_OUTPUT_RECORDCHANNEL_KEYNAME = "redResultsKey";

    String DEFAULT_INPUT_RECORDCHANNEL_NAME = "pushRecordChannel";

    //////////////////////////////////////////////////////////////////////////////
    // some fixed constants
    //////////////////////////////////////////////////////////////////////////////
    double FIXED_SCALE_VALUE = 1.0;

    //////////////////////////////////////////////////////////////////////////////
    // some enumerable value types
    //////////////////////////////////////////////////////////////////////////////
    String Enum_JOB_DetectInteraction = "detectInteraction";

    String Enum_JOB_ComputeCorrelation = "computeCorrelation";

    String Enum_JOB_BestSubset = "bestSubset";

    String Enum_JOB_ScoringDataPass = "scoringDataPass";

    //////////////////////////////////////////////////////////////////////////////
    // some customer defined parameter names
    //////////////////////////////////////////////////////////////////////////////
    String Param_MaxMapCapacity = "maxMapCapacity";

    String Param_MaxReduceCapacity = "maxReduceCapacity";

    String Param_TaskID = "taskID";
}
