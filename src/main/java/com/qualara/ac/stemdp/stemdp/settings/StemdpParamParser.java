package com.qualara.ac.stemdp.stemdp.settings;

import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the STEM data preparation parameters that need no data model: the stream names and field
 * names of the regular, layout and point occurrence data (members of the structs regularData,
 * layoutData, pointOccData and newFields), the bundle type, and the time range found by the time
 * range job (actStartTime, actEndTime). A name that is not given reads as "".
 */
public class StemdpParamParser {

	/** The names of the centroid coordinate fields when none are given. */
	public static final List<String> DEFAULT_COORDINATE_NAMES = java.util.Arrays
			.asList("centroidOutputDataModelLatitude", "centroidOutputDataModelLongitude");

	private Parameters parameters;

	public StemdpParamParser(Parameters parameters) {
		this.parameters = parameters;
	}

	private Parameter member(String struct, String name) {
		Parameter p = parameters.getParameter(struct);
		if (p == null || !(p.getValue() instanceof StructParamValue)) {
			return null;
		}
		return ((StructParamValue) p.getValue()).get(name);
	}

	private String string(String struct, String name) {
		Parameter p = member(struct, name);
		Object raw = p == null || p.getValue() == null ? null : p.getValue().getRawValue();
		return raw == null ? "" : raw.toString();
	}

	private List<String> strings(String struct, String name) {
		List<String> result = new ArrayList<String>();
		Parameter p = member(struct, name);
		if (p != null && p.getValue() instanceof ListParamValue) {
			for (ParamValue v : (ListParamValue) p.getValue()) {
				if (v.getRawValue() != null && !v.getRawValue().toString().equals("")) {
					result.add(v.getRawValue().toString());
				}
			}
		}
		return result;
	}

	private double real(String struct, String name) {
		Parameter p = member(struct, name);
		if (p == null || p.getValue() == null || p.getValue().getRawValue() == null) {
			return 0;
		}
		return ((Number) p.getValue().getRawValue()).doubleValue();
	}

	private String topString(String name) {
		Parameter p = parameters.getParameter(name);
		return p == null || p.getValue() == null || p.getValue().getRawValue() == null ? ""
				: p.getValue().getRawValue().toString();
	}

	public String getDataBundleType() {
		String type = topString(ParameterNames.DATA_BUNDLE_TYPE);
		return type.equals("") ? DataBundleType.REGULAR.name() : type;
	}

	public boolean getRegHasLayoutData() {
		Parameter p = parameters.getParameter(ParameterNames.HAS_LAYOUT_DATA);
		return p != null && p.getValue() instanceof BoolParamValue && ((BoolParamValue) p.getValue()).getValue();
	}

	public boolean isCheckInputFieldsRange() {
		Parameter p = parameters.getParameter(ParameterNames.CHECK_INPUT_FIELDS_RANGE);
		return p == null || !(p.getValue() instanceof BoolParamValue) || ((BoolParamValue) p.getValue()).getValue();
	}

	public long getActualStartTime() {
		return ((IntParamValue) parameters.getParameter(ParameterNames.ACTUAL_START_TIME).getValue()).getValue();
	}

	public long getActualEndTime() {
		return ((IntParamValue) parameters.getParameter(ParameterNames.ACTUAL_END_TIME).getValue()).getValue();
	}

	public String getRegularDataStreamName() {
		return string(ParameterNames.REGULAR_DATA, ParameterNames.DATA_STREAM);
	}

	public String getRegularAreaFieldName() {
		return string(ParameterNames.REGULAR_DATA, ParameterNames.AREA_FEILD);
	}

	public List<String> getRegularCoordinatesNameList() {
		return strings(ParameterNames.REGULAR_DATA, ParameterNames.COORDINATES_FIELD_LIST);
	}

	public String getLayoutDataStreamName() {
		return string(ParameterNames.LAYOUT_DATA, ParameterNames.DATA_STREAM);
	}

	public List<String> getLayoutGeoKeyList() {
		return strings(ParameterNames.LAYOUT_DATA, ParameterNames.GEO_KEY_LIST);
	}

	public String getLayoutGeoIdFieldName() {
		return string(ParameterNames.LAYOUT_DATA, ParameterNames.EXPORTED_GEO_ID);
	}

	public String getLayoutAreaFieldName() {
		return string(ParameterNames.LAYOUT_DATA, ParameterNames.AREA_FEILD);
	}

	public String getLayoutCentroidFieldName() {
		return string(ParameterNames.LAYOUT_DATA, ParameterNames.CENTROID_FIELD);
	}

	public String getPointOccDataStreamName() {
		return string(ParameterNames.POINT_OCC_DATA, ParameterNames.DATA_STREAM);
	}

	public String getPointOccIntensityMeasure() {
		String measure = string(ParameterNames.POINT_OCC_DATA, ParameterNames.INTENSITY_MEASURE);
		return measure.equals("") ? IntensityMeasure.KDE.name() : measure;
	}

	public double getPointOccBandWidth() {
		return real(ParameterNames.POINT_OCC_DATA, ParameterNames.BAND_WIDTH);
	}

	public double getPointOccBandWidthPercent() {
		return real(ParameterNames.POINT_OCC_DATA, ParameterNames.BAND_WIDTH_PERCENT);
	}

	/**
	 * @return the bandwidth unit, null when none is given
	 */
	public BandWidthUnit getPointOccBandWidthUnit() {
		String unit = string(ParameterNames.POINT_OCC_DATA, ParameterNames.BAND_WIDTH_UNIT);
		return unit.equals("") ? null : BandWidthUnit.valueOf(unit);
	}

	public String getNewAreaFieldName() {
		return string(ParameterNames.NEW_FIELDS, ParameterNames.AREA_FEILD);
	}

	public List<String> getNewCoordinatesFieldName() {
		return strings(ParameterNames.NEW_FIELDS, ParameterNames.COORDINATES_FIELD_LIST);
	}

	/**
	 * @return the name of the time index field of the output, "TimeIndex" when none is given
	 */
	public String getNewTimeIndexFieldName() {
		String name = string(ParameterNames.NEW_FIELDS, ParameterNames.TIME_INDEX_FIELD);
		return name.equals("") ? "TimeIndex" : name;
	}

	/**
	 * @return the name of the intensity (count or KDE) field of the output, the measure's name when
	 *         none is given
	 */
	public String getNewTargetFieldName() {
		String name = string(ParameterNames.NEW_FIELDS, ParameterNames.TARGET_FIELD);
		return name.equals("") ? getPointOccIntensityMeasure() : name;
	}

	/**
	 * @return the names of the centroid coordinate fields of the output, those the KDE mapper looks
	 *         for when none are given
	 */
	public List<String> getNewCoordinateNames() {
		List<String> names = getNewCoordinatesFieldName();
		return names.size() >= 2 ? names : DEFAULT_COORDINATE_NAMES;
	}

	/**
	 * @return the job a STEMDP mapper or reducer runs
	 */
	public String getJobName() {
		return topString("jobName");
	}
}
