package com.qualara.ac.tsdp.base;

/**
 * IDs derive from MODULE_ID: the single component prefix is "tsdp_", the iterative director uses
 * "tsdp", the mapper "tsdp_mapper" and the reducer "tsdp_reducer". Changing MODULE_ID renames them
 * all.
 */
public interface TSDPConstants {
    // the module ID
    public static final String MODULE_ID = "tsdp";

    // all the related constants of the single component
    public static final String SINGLE_COMPONENT_ID = MODULE_ID + "_";

    // all the related constants of the IRD component
    public static final String ITERATIVE_DIRECTOR_COMPONENT_ID = MODULE_ID;
    public static final String ITERATIVE_DIRECTOR_COMPONENT_DESCRIPTION = "iterative director component of TSDP engine";
    public static final String OUTPUT_CONTAINERCHANNEL_NAME = "outputContainerChannel";
    public static final String MAPPER_OUTPUT_RECORDCHANNEL_NAME = "mapResultsChannel";
    public static final String REDUCER_DATA_OUTPUT_RECORDCHANNEL_NAME = "redDataRecordChannel";
    public static final String REDUCER_CUSTOM_OUTPUT_RECORDCHANNEL_NAME = "redCustomResultsChannel";
    public static final String TRANSFORMATION_OUTPUT_RECORDCHANNEL_NAME = "transResultsChannel";
    /**
     * BaseComponent.setInputData matches this exact name to separate the shared data channel from
     * the record input.
     */
    public static final String SHARED_DATA_CHANNEL = "sharedDataChannel";

    // all the related constants of the mapper component
    public static final String MAPPER_COMPONENT_ID = MODULE_ID + "_mapper";
    public static final String MAPPER_COMPONENT_DESCRIPTION = "mapper component of TSDP engine";

    // all the related constants of the reducer component
    public static final String REDUCER_COMPONENT_ID = MODULE_ID + "_reducer";
    public static final String REDUCER_COMPONENT_DESCRIPTION = "reducer component of TSDP engine";

    // the sub component convertor
    public static final String CONVERTOR_API_COMPONENT_ID = "convertor";
    public static final String CONVERTOR_API_COMPONENT_DESCRIPTION = "Convertor component of TSDP engine";

    // some special constants
    public static final String SINGLE_COMPONENT_DESCRIPTION = "tsdp engine";
    public static final String MAPPER_KEY="mapperKey";
    public static final String REDUCER_KEY="reducerKey";
    public static final String OUTPUT_FILE="JSON";
    public static final String MAPPER_JSON_CONTAINER = "dataQuality";

    public static final double TOLERANCE = 1e-14;
    public static final double NON_MISS_THRESHOLD = 1.2;
}
