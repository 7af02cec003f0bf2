package com.qualara.ac.acbase;

/**
 * Fields declared in an interface are implicitly public, static and final, so the constants below
 * with and without the public modifier are all visible to implementors and callers alike.
 */
public interface ACConstants
{
  // Types for distinguishing the type of data used
  public static enum DataType
  {
    Training, Testing, Validation, Other
  };

  /**
   * Loaded and Initialized precede execution; the remaining values report how a run stands or
   * ended.
   */
  public static enum State
  {
    Loaded, // Container is loaded
    Initialized, // after init step
    Running, Finished, Canceled, Failed
  }

  /**
   * These IDs are compared as exact strings, so changing a value stops lookups of containers
   * stored under the old ID.
   */
  static final String CONTAINER_ID_PMML = "PMML";
  static final String CONTAINER_ID_STATXML = "StatXML";
  static final String CONTAINER_ID_ASL = "ASL";
  static final String CONTAINER_ID_MODEL_CAPABILITIES = "ModelCapabilities";

  /**
   * Entry ID of the DataModel of the scoring input record
   */
  static final String ENTRY_SCORE_INPUT_DATAMODEL = "ScoreInputDataModel";

  /**
   * Entry ID of the DataModel of the scoring output record
   */
  static final String ENTRY_SCORE_OUTPUT_DATAMODEL = "ScoreOutputDataModel";

  /**
   * Entry ID of the scoring model properties
   */
  static final String ENTRY_SCORE_MODEL_PROP = "ScoreModelProp";

  static final String VERSION = "9.0.0.0";
  static final String COPYRIGHT = "(c) Copyright IBM Corp. 2013";
  static final String VENDOR = "IBM";

  /**
   * Name of the channel passing the shared data to mapper
   */
  static final String MAPPER_SHAREDDATE_NAME = "mapSharedDataChannel";
  /**
   * Name of the channel passing the shared data to reducer
   */
  static final String REDUCER_SHAREDDATE_NAME = "redSharedDataChannel";
  /**
   * Name of the channel passing the shared data to finalizer
   */
  static final String FINALIZER_SHAREDDATE_NAME = "finSharedDataChannel";
  /**
   * Name of the channel that will be connected to the results of mappers
   */
  public static final String MAPPER_RESULTS_NAME = "mapResultsChannel";

  /**
   * Name of the channel that will be connected to the results of reducer
   */
  public static final String REDUCER_RESULTS_NAME = "redResultsChannel";

  /**
   * Name of the the channel used for cached output
   */
  public static final String CACHECHANNEL = "cacheChannel";

  /**
   * Name of the channel passing the instructions
   */
  static final String MAPPER_INSTRUCTIONS_NAME = "mapInstructions";

}
