/*
 * Declares, once when the class is loaded, the parameters the STEM data preparation components
 * accept, with their defaults and, for numbers and lists, their allowed bounds. The declarations
 * live in one static generator, and getSupportedParameters hands out its parameters on each call.
 */
package com.qualara.ac.stemdp.stemdp.settings;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.componentapi.expectedparams.AnyStructParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;

import java.util.HashMap;

/**
 * The parameters of the STEM data preparation directors and components. The data sets are
 * structs: regularData (dataStream, targetField, coordinatesFieldList, geoKeyList, timeField,
 * cyclicFieldList, inputFieldList, areaField), layoutData (dataStream, geoKeyList, polygonField,
 * centroidField, areaField, exportedGeoID), pointOccData (dataStream, coordinatesFieldList,
 * timeField, cyclicFieldList, intensityMeasure, bandWidth, bandWidthPercent, bandWidthUnit,
 * frequencyWeightField) and newFields (targetField, timeIndexField, areaField,
 * coordinatesFieldList); each left out is empty.
 */
public class SupportedParameters {

	private static final ExpectParamGenerator supportedParams;
	static {
		supportedParams = new ExpectParamGenerator();
		supportedParams.addStringParam(ParameterNames.DATA_BUNDLE_TYPE, DataBundleType.REGULAR.name(),
				DataBundleType.REGULAR.name(), DataBundleType.POINT_OCCURRENCE.name());
		supportedParams.addBoolParam(ParameterNames.HAS_LAYOUT_DATA, false);
		supportedParams.addStringParam(ParameterNames.COORDINATE_TYPE, CoordinateType.TWO_D.name(),
				CoordinateType.TWO_D.name(), CoordinateType.THREE_D.name());
		supportedParams.addBoolParam(ParameterNames.IS_HANDLE_MISS_RECS, true);
		// Declared false here, while StemdpParamParser.isCheckInputFieldsRange reads true when the
		// parameter is missing or not boolean, and StemdpSettings starts the flag as true.
		supportedParams.addBoolParam(ParameterNames.CHECK_INPUT_FIELDS_RANGE, false);
		for (String struct : new String[] { ParameterNames.REGULAR_DATA, ParameterNames.LAYOUT_DATA,
				ParameterNames.POINT_OCC_DATA, ParameterNames.NEW_FIELDS }) {
			// Each of the four structs gets a default whose raw value is a new empty map on every
			// read, so a struct that is left out reads as empty rather than missing, and no two
			// reads share one map.
			supportedParams.addExpectParam(new ExpectParam(struct, new AnyStructParam() {
				@Override
				public Object getRawValue() {
					return new HashMap<String, Object>();
				}
			}, true));
		}
		// time
		supportedParams.addBoolParam(ParameterNames.AUTO_CHECK_TIME_FIELD, true);
		supportedParams.addStringParam(ParameterNames.DATE_TIME_UNIT, "DAY");
		supportedParams.addRealParam(ParameterNames.START_TIME, 0);
		supportedParams.addRealParam(ParameterNames.END_TIME, 0);
		supportedParams.addIntListParam(ParameterNames.NON_STD_START_TIME, Integer.MIN_VALUE, Integer.MAX_VALUE);
		supportedParams.addIntListParam(ParameterNames.NON_STD_END_TIME, Integer.MIN_VALUE, Integer.MAX_VALUE);
		supportedParams.addIntParam(ParameterNames.TIME_INCREMENT, 1, 1, Integer.MAX_VALUE);
		// The numbers after the name read as the default and then the bounds; for example, days
		// per week default to 7 within 1 to 7, and the start hour defaults to 0 within 0 to 23.
		supportedParams.addIntParam(ParameterNames.NUM_OF_DAYS_PER_WEEK, 7, 1, 7);
		supportedParams.addStringParam(ParameterNames.START_DAY_OF_WEEK, "SUNDAY");
		supportedParams.addIntParam(ParameterNames.NUM_OF_HOURS_PER_DAY, 24, 1, 24);
		supportedParams.addIntParam(ParameterNames.NUM_OF_VALID_POINTS_PER_DAY, 24, 1, 86400);
		supportedParams.addIntParam(ParameterNames.START_HOUR_OF_DAY, 0, 0, 23);
		// Each cyclic period is at least 2 and each cyclic offset is at least 0.
		supportedParams.addIntListParam(ParameterNames.CYC_PERIOD_LIST, 2, Integer.MAX_VALUE);
		supportedParams.addIntListParam(ParameterNames.CYC_OFFSET_LIST, 0, Integer.MAX_VALUE);
		// set by the directors between their jobs
		supportedParams.addStringParam("jobName", true);
		// The actual time range defaults to 0 and may take any long value; StemdpParamParser reads
		// it back for the jobs that need the range.
		supportedParams.addLongParam(ParameterNames.ACTUAL_START_TIME, 0, Long.MIN_VALUE, Long.MAX_VALUE);
		supportedParams.addLongParam(ParameterNames.ACTUAL_END_TIME, 0, Long.MIN_VALUE, Long.MAX_VALUE);
	}

	public static Parameters getSupportedParameters() {
		return supportedParams.getParameters();
	}
}
