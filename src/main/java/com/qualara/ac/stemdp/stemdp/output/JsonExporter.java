/*
 * Writes the whole settings object in one pass. It picks the data struct (point occurrence or
 * regular), reads the time unit, and writes the time range. For a cyclic unit it turns that range
 * back into cyclic field values. It then writes the period and offset lists, the calendar
 * settings, the struct's time field and cyclic fields, and the new time index field name.
 * ParamParser supplies the generic values and StemdpParamParser the bundle type and index field
 * name. The ints and toInts helpers turn arrays and lists into JSON integer arrays, which are
 * empty when the input is null.
 */
package com.qualara.ac.stemdp.stemdp.output;

import com.qualara.ac.acbase.ParamParser;
import com.qualara.ac.actimeseries.datetime.DateTimeNormalizer;
import com.qualara.ac.actimeseries.datetime.TimeInterval;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.stemdp.stemdp.rangetimefield.RangeTimeFieldResult;
import com.qualara.ac.stemdp.stemdp.settings.DataBundleType;
import com.qualara.ac.stemdp.stemdp.settings.ParameterNames;
import com.qualara.ac.stemdp.stemdp.settings.SettingParser;
import com.qualara.ac.stemdp.stemdp.settings.StemdpParamParser;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.json.JsonWriter;

import java.util.List;

/**
 * Writes the time index generation rule, which scoring/ScoreComponent reads to give new records
 * their time index: {"settings": {...}} with the time range of the data (startTime, endTime in
 * seconds, or the cyclic field values nonStdStartTime, nonStdEndTime), the time field or cyclic
 * fields, the name of the time index field and the convertor settings of the input interval.
 */
public class JsonExporter {

	private final Parameters parameters;
	private final RangeTimeFieldResult timeRange;
	private final boolean regularOnly;

	/**
	 * @param regularOnly
	 *            true: the time fields are those of the regular data; false: those of the point
	 *            occurrence data in a point occurrence bundle
	 */
	public JsonExporter(Parameters parameters, RangeTimeFieldResult timeRange, boolean regularOnly) {
		this.parameters = parameters;
		this.timeRange = timeRange;
		this.regularOnly = regularOnly;
	}

	public void export(JsonWriter json) {
		ParamParser parser = ParamParser.getParser(parameters);
		StemdpParamParser stemdp = new StemdpParamParser(parameters);
		// The point occurrence struct is used only when regularOnly is false and the bundle type
		// equals POINT_OCCURRENCE's name; any other bundle type falls back to the regular data
		// even when regularOnly is false.
		String data = !regularOnly && stemdp.getDataBundleType().equals(DataBundleType.POINT_OCCURRENCE.name())
				? ParameterNames.POINT_OCC_DATA : ParameterNames.REGULAR_DATA;
		StructParamValue dataStruct = (StructParamValue) parameters.getParameter(data).getValue();
		// Enum valueOf throws IllegalArgumentException when the stored unit string is not exactly
		// a TimeInterval constant name.
		TimeInterval interval = TimeInterval.valueOf(parser.getString(ParameterNames.DATE_TIME_UNIT));

		json.openObject().field(ParameterNames.JSON_SETTING).openObject();
		// The range is written as found, so it is the missing value when no record had a valid
		// time.
		json.field(ParameterNames.START_TIME, timeRange.getMinValue());
		json.field(ParameterNames.END_TIME, timeRange.getMaxValue());
		// Starting empty means the two non-standard fields are always written, as empty arrays for
		// any non-cyclic unit.
		int[] start = new int[0];
		int[] end = new int[0];
		if (interval == TimeInterval.CYCLIC_PERIOD) {
			SettingParser settingParser = new SettingParser(parameters);
			settingParser.parseConvertorSettings();
			DateTimeNormalizer normalizer = new DateTimeNormalizer(
					settingParser.getSettings().getInputConvertorSettings(), VariableStorage.Integer);
			// The double overload of toInts rounds each cyclic field value, so 2.9999 becomes 3
			// rather than being truncated to 2.
			start = toInts(normalizer.back2NonStdDateTime(timeRange.getMinValue()));
			end = toInts(normalizer.back2NonStdDateTime(timeRange.getMaxValue()));
		}
		ints(json, ParameterNames.NON_STD_START_TIME, start);
		ints(json, ParameterNames.NON_STD_END_TIME, end);
		ints(json, ParameterNames.CYC_PERIOD_LIST, toInts(parser.getIntList(ParameterNames.CYC_PERIOD_LIST)));
		ints(json, ParameterNames.CYC_OFFSET_LIST, toInts(parser.getIntList(ParameterNames.CYC_OFFSET_LIST)));
		json.field(ParameterNames.TIME_INCREMENT, parser.getInt(ParameterNames.TIME_INCREMENT));
		json.field(ParameterNames.DATE_TIME_UNIT, interval.name());
		json.field(ParameterNames.NUM_OF_DAYS_PER_WEEK, parser.getInt(ParameterNames.NUM_OF_DAYS_PER_WEEK));
		json.field(ParameterNames.NUM_OF_HOURS_PER_DAY, parser.getInt(ParameterNames.NUM_OF_HOURS_PER_DAY));
		json.field(ParameterNames.START_HOUR_OF_DAY, parser.getInt(ParameterNames.START_HOUR_OF_DAY));
		json.field(ParameterNames.NUM_OF_VALID_POINTS_PER_DAY,
				parser.getInt(ParameterNames.NUM_OF_VALID_POINTS_PER_DAY));
		json.field(ParameterNames.START_DAY_OF_WEEK, parser.getString(ParameterNames.START_DAY_OF_WEEK));
		Parameter timeField = dataStruct.get(ParameterNames.TIME_FIELD);
		// An empty string stands for a struct without a time field; the cast requires the raw
		// value to be a String.
		json.field(ParameterNames.TIME_FIELD, timeField == null ? "" : (String) timeField.getValue().getRawValue());
		json.field(ParameterNames.CYCLIC_FIELD_LIST).openArray();
		Parameter cyclic = dataStruct.get(ParameterNames.CYCLIC_FIELD_LIST);
		// A struct without a cyclic field list still yields an empty array.
		if (cyclic != null) {
			for (ParamValue v : (ListParamValue) cyclic.getValue()) {
				json.value((String) v.getRawValue());
			}
		}
		json.closeArray();
		json.field(ParameterNames.TIME_INDEX_FIELD, stemdp.getNewTimeIndexFieldName());
		json.closeObject().closeObject();
	}

	private static void ints(JsonWriter json, String name, int[] values) {
		json.field(name).openArray();
		for (int v : values) {
			json.value(v);
		}
		json.closeArray();
	}

	/**
	 * Null gives an empty array; each value goes through Math.round, so 2.6 gives 3 and -1.5 gives
	 * -1, since halves round up.
	 */
	private static int[] toInts(double[] values) {
		int[] result = new int[values == null ? 0 : values.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = (int) Math.round(values[i]);
		}
		return result;
	}

	/**
	 * Null gives an empty array; each element is unboxed, so a null element throws
	 * NullPointerException.
	 */
	private static int[] toInts(List<Integer> values) {
		int[] result = new int[values == null ? 0 : values.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = values.get(i);
		}
		return result;
	}
}
