package com.qualara.ac.accode.i18n;

import com.qualara.utilities.i18n.LocMsgId;

import java.util.HashMap;

/**
 * This class provides the Analytic Engine common messages of the {@code String}
 * object which has been defined by {@code String Enum} and mapped by unique
 * codes for internationalization and localization. Therefore, every enumeration
 * instance should implement {@code LocMsgId} interface for exporting
 * {@code String} read from the appropriate resource bundle.
 * 
 */
public enum ACMessages implements LocMsgId {

   // *******************************************************************************
   // ************************* Common & General Exceptions
   // ************************
   // *******************************************************************************

   /**
    * {@code UNKNOWN_ERROR} indicates error exception which is unable to figure
    * out
    */
   UNKNOWN_ERROR("AEQAC0000E"),
   /**
    * {@code CANCEL} indicates user cancel
    */
   CANCEL("AEQAC0001E"),
   /**
    * {@code INTERNAL_ERROR} indicates Algorithm internal error exception
    */
   INTERNAL_ERROR("AEQAC0002E"),
   /**
    * {@code SERIALIZATION_ERROR} indicates serialization error exception
    */
   SERIALIZATION_ERROR("AEQAC0003E"),
   /**
    * {@code OUT_OF_MEMORY} indicates Algorithm out of memory exception
    */
   OUT_OF_MEMORY("AEQAC0004E"),
   /**
    * {@code ALG_REACH_PARAMETERS_THRESHOLD} algorithm reaches excluded
    * parameters threshold warning
    */
   ALG_REACH_PARAMETERS_THRESHOLD("AEQAC0005W"),

   // *******************************************************************************
   // ************************* DataRecord, DataRow Category
   // ************************
   // *******************************************************************************
   /**
    * {@code RECORD_CHANNEL_ERROR} indicates data channel error
    */
   RECORD_CHANNEL_ERROR("AEQAC0011E"),
   /**
    * {@code RECORD_MULTIPLE_CHANNELS_ERROR} data has multiple channels error
    */
   RECORD_MULTIPLE_CHANNELS_ERROR("AEQAC0012E"),
   /**
    * {@code RECORD_ITERATOR_ERROR} indicates data iterator error
    */
   RECORD_ITERATOR_ERROR("AEQAC0013E"),
   /**
    * {@code RECORD_NO_RECORD} indicates no any data error
    */
   RECORD_NO_RECORD("AEQAC0014E"),
   /**
    * {@code RECORD_UNSUPPORTED_CTRL_CHARS} indicates unsupported control
    * characters in the data
    */
   RECORD_UNSUPPORTED_CTRL_CHARS("AEQAC0015E"),
   /**
    * {@code XML_PARSE_ERROR} indicates the error (AEQAC0022E)when parsing
    * the XML file
    */
   XML_PARSE_ERROR("AEQAC0022E"),
   /**
    * {@code XML_EXPORT_ERROR} indicates the error (AEQAC0023E) when exporting
    * XML file
    */
   XML_EXPORT_ERROR("AEQAC0023E"),
   
   /**
    * {@code PMML_NOT_EXISTING} indicates some error (AEQAC0031E) of
    * nonexistent PMML file error
    */
   PMML_NOT_EXISTING("AEQAC0031E"),
   /**
    * {@code PMML_PARSE_ERROR} indicates the error (AEQAC0032E) when parsing
    * the PMML file
    */
   PMML_PARSE_ERROR("AEQAC0032E"),
   /**
    * {@code PMML_EXPORT_ERROR} indicates the error (AEQAC0033E) when exporting
    * PMML file
    */
   PMML_EXPORT_ERROR("AEQAC0033E"),
   /**
    * Like the documented entries, these are found by code alone. A constant can be renamed without
    * affecting fromCode, but changing its code string breaks lookups of the old code.
    */
   PMML_DATAFIELD_MISSED_NAME("AEQAC0034E"),
   PMML_DATAFIELD_MISSED_DATATYPE("AEQAC0035E"),
   PMML_DATAFIELD_MISSED_OPTYPE("AEQAC0036E"),
   PMML_DATAFIELD_INVALID_OPTYPE("AEQAC0037E"),
   PMML_VALUE_MISSED_VALUE("AEQAC0038E"),
   PMML_INTERVAL_MISSED_CLOSURE("AEQAC0039E"),

   /**
    * {@code STATXML_PARSE_ERROR} indicates the error (AEQAC0061E) while
    * parsing StatXML file
    */
   STATXML_PARSE_ERROR("AEQAC0061E"),
   /**
    * {@code STATXML_EXPORT_ERROR} indicates the error (AEQAC0062E) when
    * exporting StatXML file
    */
   STATXML_EXPORT_ERROR("AEQAC0062E"),
   STATXML_NOT_EXISTING("AEQAC0063E"),
   // *******************************************************************************
   // ************************* Settings
   // ************************
   // *******************************************************************************
   SETTINGS_ERROR("AEQAC0071E"),
   SETTINGS_INVALID_DIM_METRIC_FIELD("AEQAC0072E"),
   SETTINGS_INVALID_VALUES_FIELD("AEQAC0073E"),
   SETTINGS_INVALID_VALUES_FORMAT("AEQAC0074E"),
   SETTINGS_INVALID_TIME_POINT_RANGE("AEQAC0075E"),
   SETTINGS_NO_ENOUGH_TIME_POINTS("AEQAC0076E"),
   SETTINGS_DUPLICATE_SERIES_ID("AEQAC0077E"),

   // *******************************************************************************
   // ************************* Data Meta Information Category
   // ************************
   // *******************************************************************************
   /**
    * {@code METADATA_ERROR} data metadata error general error
    */
   METADATA_ERROR("AEQAC0081E"),
   /**
    * {@code METADATA_NO_TARGET} no target variable error
    */
   METADATA_NO_TARGET("AEQAC0082E"),
   /**
    * {@code METADATA_NO_PREDICTOR} no predictor error
    */
   METADATA_NO_PREDICTOR("AEQAC0083E"),
   /**
    * {@code METADATA_VAR_WRONG_STORAGE} variable storage type is not compatible
    * with starting algorithm name
    */
   METADATA_VAR_WRONG_STORAGE("AEQAC0084E"),

   /**
    * {@code METADATA_FREQUENCY_WEIGHT_NOT_NUMERIC} frequency variable is not
    * numeric type
    */
   METADATA_FREQUENCY_WEIGHT_NOT_NUMERIC("AEQAC0085E"),

   /**
    * {@code METADATA_ANALYSIS_WEIGHT_NOT_NUMERIC} analysis weight variable is
    * not numeric type
    */
   METADATA_ANALYSIS_WEIGHT_NOT_NUMERIC("AEQAC0086E"),

   /**
    * {@code METADATA_REGRESSION_WEIGHT_NOT_NUMERIC} variable is not numeric
    * type
    */
   METADATA_REGRESSION_WEIGHT_NOT_NUMERIC("AEQAC0087E"),
   /**
    * {@code METADATA_VAR_WRONG_MEASURE} variable measurement is not compatible
    * with starting algorithm name
    */
   METADATA_VAR_WRONG_MEASURE("AEQAC0088E"),

   /**
    * {@code METADATA_TARGET_CONSTANT} target variable standard deviation is 0
    * error exception
    */
   METADATA_TARGET_CONSTANT("AEQAC0093E"),
   /**
    * {@code METADATA_PREDICTOR_CONSTANT} constant predictor error exception
    */
   METADATA_PREDICTOR_CONSTANT("AEQAC0094E"),

   METADATA_VAR_WRONG_STATISTICS("AEQAC0096E"),

   /**
    * code for var does not have the expected role.
    */
   METADATA_VAR_WRONG_ROLE("AEQAC0097E"),

   METADATA_VAR_IS_MISSING("AEQAC0100E"),

   METADATA_VAR_NOT_SUPPORT_LIST_FIELD("AEQAC0101E"),
   METADATA_NOT_CASE_SENSITIVE("AEQAC0102E"),
   METADATA_VAR_IN_PARAM_NOT_SUPPORT_LIST_FIELD("AEQAC0103E"),

   // *******************************************************************************
   // ************************* Math Computation
   // ************************
   // *******************************************************************************
   /**
    * {@code MATH_COMPUTATION_ERROR} matrix, vector calculation error exception
    */
   MATH_COMPUTATION_ERROR("AEQAC0131E"),

   // *******************************************************************************
   // ************************* Regression (Linear mainly)
   // ************************
   // *******************************************************************************
   /**
    * {@code REGR_INTERNAL_ERROR} REGRESSION internal error exception
    */
   REGR_INTERNAL_ERROR("AEQAC0161E"),
   /**
    * {@code REGR_LMATRIX_EMPTY} REGRESSION empty user input lmatrix
    */
   REGR_LMATRIX_EMPTY("AEQAC0162E"),
   /**
    * {@code REGR_LMATRIXN_COLS_NOT_EQUAL} REGRESSION user input lmatrix
    * column counts not equal
    */
   REGR_LMATRIXN_COLS_NOT_EQUAL("AEQAC0163E"),
   /**
    * {@code REGR_NO_VALID_RECORDS_RECS4MODEL} REGRESSION error exception if
    * there is no valid record left for the model
    */
   REGR_NO_VALID_RECORDS_RECS4MODEL("AEQAC0164E"),

   // *******************************************************************************
   // ************************* JSON Category
   // ************************
   // *******************************************************************************

   /**
    * {@code JSON_PARSE_ERROR} indicates the error (AEQAC0180E)when parsing the
    * JSON file
    */
   JSON_PARSE_ERROR("AEQAC0180E"),
   /**
    * {@code JSON_EXPORT_ERROR} indicates the error (AEQAC0181E)when exporting
    * the JSON file
    */
   JSON_EXPORT_ERROR("AEQAC0181E"),
   /**
    * {@code JSON_NOT_EXISTING} some error (AEQAC0182E) of nonexistent JSON file
    * error
    */
   JSON_NOT_EXISTING("AEQAC0182E"),

   // *******************************************************************************
   // ************************* Time Series Category
   // ************************
   // *******************************************************************************
   /**
    * {@code TSDP_NOT_ACCURATE_PARAMETERS}- Some parameters is not accurate.
    */
   TSDP_NOT_ACCURATE_PARAMETERS("AEQAC01000W"),
   EXCEED_MAX_NUM_TIME_FIELDS("AEQAC01001E"),

   NOT_ENOUGH_DIM_FIELDS("AEQAC01002W"),

   CANDIDATE_DIM_FIELDS("AEQAC01003W"),

   NO_MATCH_TIMEINTERVALS("AEQAC01004W"),

   IRREGULAR_PERIOD("AEQAC01005E"),

   IS_DIM_ENOUGH_UNCERTAIN("AEQAC01006W"),

   /**
    * The semicolon ends the constant list. A new constant goes before it, with a code not used
    * above.
    */
   INVALID_TIME_POINTS_NUM("AEQAC01007E");

   /*****************************
    ** Error Code and SubCode **
    ******************************/

   private String         code;
   private String         subCode;

   /*********************************************************
    * Constructor
    *********************************************************/
   ACMessages(String code) {
      // Every constant here uses this constructor, so getSubCode returns null for all of them.
      this(code, null);
   }

   /**
    * constructor
    * 
    * @param code
    *           an unique ID of the enum representing the each error
    * @param subCode
    *           sub-code
    */
   ACMessages(String code, String subCode) {
      this.code = code;
      this.subCode = subCode;
      // The map sits in a nested holder class because enum constants are constructed before the
      // enum's own static fields are initialized, so a map declared directly in the enum would
      // still be null here. The holder is initialized on first access, during the first
      // constructor call. Codes must be unique: a second constant with the same code replaces the
      // first in the map, and fromCode then returns the later one.
      CodesCache.code2Enum.put(code, this);
   }

   @Override
   public String getCode() {
      return code;
   }

   @Override
   public String getSubCode() {
      return subCode;
   }

   @Override
   public String getBundleName() {
      // Constants have no bodies, so this is always the enum's own fully qualified name,
      // com.qualara.ac.accode.i18n.ACMessages, and the resource bundle has to be named after it.
      return getClass().getName();
   }

   /**
    * Returns the message id mapped to the given code.
    * 
    * @param code
    *           an unique ID of the enum representing the each error
    * @return the enum constant mapped to the code, or {@code null} if there is
    *         none
    */
   public static ACMessages fromCode(String code) {
      // The whole code string is matched exactly, suffix letter included. An unknown or null code
      // yields null.
      ACMessages msgId = CodesCache.code2Enum.get(code);
      return msgId;
   }

   /**
    * The HashMap code2Enum is to execute the reverse mapping with keys for
    * getting the instance enumeration
    */
   private static final class CodesCache {
      /**
       * The map is filled only while the enum is initialized, which the JVM completes before any
       * constant is handed out; afterwards it is only read.
       */
      static HashMap<String, ACMessages> code2Enum = new HashMap<String, ACMessages>();
   }

   /**
    * Copyright message.
    */
   public static final String COPYRIGHT = "Confidential OCO Source Materials " +
         "Example Products: Analytic Engine (C) Copyright Example Corp. 2012 The source code for this program is " +
         "not published or otherwise divested of its trade secrets, irrespective of what has been deposited " +
         "with the U.S. Copyright Office.";

}
