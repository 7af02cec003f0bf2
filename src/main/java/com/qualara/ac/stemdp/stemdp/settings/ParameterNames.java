/*
 * Holds the string keys under which parameters are passed in from upstream, set in dialogs, kept
 * internally and read from or written to JSON settings. Callers refer to a key as ParameterNames.X
 * instead of repeating the literal, and the groups below follow where each parameter comes from.
 * Not every key is a unique string, so two constants can address the same entry.
 */
package com.qualara.ac.stemdp.stemdp.settings;

/**
 * This contains the definition of up, down stream parameter names.
 * 
 */
public class ParameterNames
{
	/**
	 * Returns a fixed notice text. Unlike the constants, this method is not static, so a
	 * ParameterNames object must exist to call it.
	 */
	public String copyright()
	{
		return "Copyright Example Vendor 2011";
	}
	
    // Parameters from up stream
    public static final String DATA_BUNDLE_TYPE               = "dataBundleType";
    public static final String COORDINATE_TYPE                = "coordinateType";
    public static final String IS_HANDLE_MISS_RECS            = "isHandleMissRecs";
    public static final String DATA_STREAM                    = "dataStream";
    public static final String TARGET_FIELD                   = "targetField";
    public static final String GEO_KEY_LIST                   = "geoKeyList";
    public static final String GEO_REGION_NAME_LIST           = "regionNames";
    public static final String COORDINATES_FIELD_LIST         = "coordinatesFieldList";
    public static final String TIME_FIELD                     = "timeField";
    public static final String TIME_INDEX_FIELD               = "timeIndexField";
    public static final String INPUT_FIELD_LIST               = "inputFieldList";
    public static final String LAYOUT_DATA                    = "layoutData";
    public static final String POLYGON_FIELD                  = "polygonField";
    public static final String CENTROID_FIELD                 = "centroidField";
    public static final String AREA_FEILD                     = "areaField";
    public static final String EXPORTED_GEO_ID                = "exportedGeoID";
    /**
     * Has the same value as GEO_REGION_NAME_LIST, so writing under one constant and reading under
     * the other touches the same "regionNames" entry. Changing either string would separate them.
     */
    public static final String JSON_GEOKEY_FIELD              = "regionNames";
    public static final String JSON_GEOKEY_VAL                = "regionNameValue";
    public static final String CYCLIC_FIELD_LIST              = "cyclicFieldList";
    public static final String HAS_LAYOUT_DATA                = "hasLayoutForRegDataBundle";
    
    public static final String REGULAR_DATA                   = "regularData";
    /**
     * An alias, not a separate value: LATTICE_DATA equals "regularData", so a value stored under
     * this key cannot tell a lattice bundle from a regular one.
     */
    public static final String LATTICE_DATA                   = REGULAR_DATA;
    public static final String POINT_OCC_DATA                 = "pointOccData";

    // Parameters from dialogs (from down stream also)
    public static final String INTENSITY_MEASURE              = "intensityMeasure";
    public static final String BAND_WIDTH                     = "bandWidth";
    public static final String BAND_WIDTH_PERCENT             = "bandWidthPercent";
    public static final String BAND_WIDTH_UNIT                = "bandWidthUnit";
    public static final String FREQUENCY_WEIGHT_FIELD         = "frequencyWeightField";
    public static final String COORDINATES_FIELD              = "coordinatesField";
    public static final String NEW_FIELDS                     = "newFields";	
    public static final String AUTO_CHECK_TIME_FIELD          = "autoCheckTimeRange";
    /**
     * The key string "inputInterval" does not match the constant name, so search stored settings
     * by the string value, not by the constant's name.
     */
    public static final String DATE_TIME_UNIT                 = "inputInterval";
    public static final String START_TIME                     = "startTime";
    public static final String END_TIME                       = "endTime";
    public static final String NUM_OF_DAYS_PER_WEEK           = "numOfDaysPerWeek";
    public static final String START_DAY_OF_WEEK              = "startDayOfWeek";
    public static final String NUM_OF_HOURS_PER_DAY           = "numOfHoursPerDay";
    public static final String NUM_OF_VALID_POINTS_PER_DAY    = "numOfValidPointsPerDay";
    public static final String START_HOUR_OF_DAY              = "startHourOfDay";
    public static final String TIME_INCREMENT                 = "timeIncrement";
    public static final String NON_STD_START_TIME             = "nonStdStartTime";
    public static final String NON_STD_END_TIME               = "nonStdEndTime";
    public static final String CYC_PERIOD_LIST                = "cycPeriodList";
    public static final String CYC_OFFSET_LIST                = "cycOffsetList";
    public static final String CHECK_INPUT_FIELDS_RANGE       = "checkInputFieldsRange";

    // Definition of <intensityMeasure> values
    public static final String INTENSITYMEASURE_ENUM_COUNT    = IntensityMeasure.COUNT.name();
    public static final String INTENSITYMEASURE_ENUM_KED      = IntensityMeasure.KDE.name();

    // Definition of bandwidth units
    public static final String BAND_WIDTH_UNIT_METER          = BandWidthUnit.METER.name();
    public static final String BAND_WIDTH_UNIT_MILE           = BandWidthUnit.MILE.name();
    public static final String BAND_WIDTH_UNIT_FEET           = BandWidthUnit.FEET.name();
    public static final String BAND_WIDTH_UNIT_DEGREE         = BandWidthUnit.DEGREE.name();   
    
    /******************************************************************************************************/
    // Internal parameters
    public static final String ACTUAL_START_TIME              = "actStartTime";
    public static final String ACTUAL_END_TIME                = "actEndTime";
    public static final String JSON_HAS_GEOkEY                = "hasGeoKeys";
    public static final String JSON_COORDINATE_FIELD          = "coordinateFields";
    
    //for json parse
    public static final String JSON_MAP_TABLE               = "mapTable";
    public static final String JSON_GEO_ID_VAL              = "geoIdVal";
    public static final String JSON_COORDINATE_VAL          = "coorVal";
    
    
    //for base model
    public static final String JSON_SETTING                 = "settings";
    public static final String JSON_COMMON_SETTING          = "commonSettings";
    public static final String JSON_REGULAR_SETTING         = "regularSettings";
    public static final String JSON_POINT_SETTING           = "pointSettings";
    public static final String JSON_LAYOUT_SETTING          = "layoutSettings";
    public static final String JSON_OUTPUT                  = "output";
    public static final String JSON_TIME_FORMAT             = "timeFormat";
    public static final String JSON_TIME_VARIABLE           = "timeVariable";
    public static final String JSON_INNER_USED_INFO         = "innerUsedInfo";
	/**
	 * Last key of the class. A new key added here should use a string distinct from those above
	 * unless an alias is meant, as with LATTICE_DATA.
	 */
	public static final String STEMDP_INPUT_DATA_MODEL      = "inputDataModel";

}
