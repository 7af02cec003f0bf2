/*
 * Holds the settings of one STEM data preparation run as plain mutable fields with getters and
 * setters, and no setter checks the value it is given. Field indexes start at -1, and most object
 * fields start as null, so a reader must treat -1 or null as not given. The Boolean and Double
 * setter overloads let a caller pass a parameter value that may be absent and keep the current
 * default in that case. The input time convertor is the one derived value:
 * createDateTimeConvertors builds it from the input convertor settings, so those settings must be
 * set before that call.
 */
package com.qualara.ac.stemdp.stemdp.settings;

import com.qualara.ac.actimeseries.datetime.ConvertorSettings;
import com.qualara.ac.actimeseries.datetime.DateTimeConvertor;
import com.qualara.ac.actimeseries.datetime.DateTimeConvertorFactory;
import com.qualara.ac.actimeseries.datetime.TimeInterval;

import java.util.List;

/**
 * The settings of a STEM data preparation run, as SettingParser reads them from the parameters
 * and the data model: field indexes (-1 for none) and names of the regular, layout and point
 * occurrence data, the names of the new fields, and the time settings.
 */
public class StemdpSettings {

	/**
	 * Null until set, and unlike coordinateType there is no default, so getDataBundleType returns
	 * null when no setter has run.
	 */
	private DataBundleType dataBundleType;
	/**
	 * Starts at two coordinates, the same default SupportedParameters declares for the coordinate
	 * type parameter.
	 */
	private CoordinateType coordinateType = CoordinateType.TWO_D;
	/**
	 * handleMissRecs and checkInputFieldsRange start true and keep that value when their Boolean
	 * setter overload is passed null.
	 */
	private boolean handleMissRecs = true;
	private boolean checkInputFieldsRange = true;
	/**
	 * Only a primitive setter exists for this flag, so it stays false unless setHasLayoutData is
	 * called.
	 */
	private boolean hasLayoutData = false;
	private boolean autoCheckTimeField = true;
	private TimeInterval dateTimeUnit;
	/**
	 * Boxed, so both stay null until set, which a reader can tell apart from a set value of 0.
	 */
	private Double startTime;
	private Double endTime;
	private List<Integer> nonStdStartTime;
	private List<Integer> nonStdEndTime;
	private ConvertorSettings inputConvertorSettings;
	private ValuesSelectSettings valuesSelectSettings;
	private String regularDataStream;
	/**
	 * Indexes of the regular data fields; -1 until set, below any position counted from 0, so
	 * check it before reading a record field with it.
	 */
	private int regularTargetField = -1;
	private int regularRegionSizeField = -1;
	private int regularTimeField = -1;
	/**
	 * Index lists and name lists start as null, not as empty lists; each setter stores the
	 * caller's list object itself, so later changes to that list show up here.
	 */
	private List<Integer> regularCoorFieldIdxList;
	private List<String> regularCoorFieldNameList;
	private List<Integer> regularCycFieldList;
	private List<String> regularGeoKeyList;
	private List<Integer> regularGeoKeyIdxList;
	private List<Integer> regularInputFieldIdxList;
	/**
	 * Layout stream name, null until set.
	 */
	private String layoutDataStream;
	/**
	 * Layout geo key names and their indexes are kept in two separate lists that the caller must
	 * keep in step.
	 */
	private List<String> layoutGeoKeyList;
	private List<Integer> layoutGeoKeyIdxList;
	private List<String> layoutRegionNameList;
	private List<Integer> layoutRegionNameIdxList;
	/**
	 * Layout field indexes, each -1 until set.
	 */
	private int layoutPolygonField = -1;
	private int layoutCentroidField = -1;
	private int layoutAreaField = -1;
	private int layoutGeoIdField = -1;
	private String pointOccDataStream;
	/**
	 * Null until set; StemdpParamParser gives KDE when no measure is named.
	 */
	private IntensityMeasure pointOccIntensityMeasure;
	private int pointOccTimeField = -1;
	private List<Integer> pointOccCycFieldList;
	private List<Integer> pointOccCoorFieldIdxList;
	/**
	 * Index of the frequency weight field of the point occurrences, -1 until set.
	 */
	private int pointOccFrequencyWeightField = -1;
	/**
	 * Both bandwidth values start at 0, the same value StemdpParamParser returns when the
	 * parameter is missing.
	 */
	private double pointOccBandWidth = 0;
	private double pointOccBandWidthPercent = 0;
	/**
	 * Null when no unit is given, matching what StemdpParamParser.getPointOccBandWidthUnit returns
	 * for a missing unit.
	 */
	private BandWidthUnit pointOccBandWidthUnit;
	/**
	 * Indexes of the new output fields, each -1 until set.
	 */
	private int newTargetField = -1;
	private int newTimeIndexField = -1;
	/**
	 * Null until set; StemdpParamParser supplies "TimeIndex" when no name is given.
	 */
	private String newTimeIndexFieldName;
	private int newAreaSizeField = -1;
	private List<Integer> newCoordinateFieldIdxList;
	private List<String> newCoordinatesFieldNameList;
	/**
	 * Built by createDateTimeConvertors and null before that call.
	 */
	private DateTimeConvertor inputConvertor;

	public DataBundleType getDataBundleType() {
		return dataBundleType;
	}

	public void setDataBundleType(DataBundleType dataBundleType) {
		this.dataBundleType = dataBundleType;
	}

	public CoordinateType getCoordinateType() {
		return coordinateType;
	}

	public void setCoordinateType(CoordinateType coordinateType) {
		this.coordinateType = coordinateType;
	}

	public boolean isHandleMissRecs() {
		return handleMissRecs;
	}

	public void setHandleMissRecs(boolean handleMissRecs) {
		this.handleMissRecs = handleMissRecs;
	}

	/**
	 * Overload for a value that may be absent: null keeps the current value, so a missing
	 * parameter leaves the default true. A null literal argument resolves to this overload because
	 * the primitive one cannot take null.
	 */
	public void setHandleMissRecs(Boolean handleMissRecs) {
		if (handleMissRecs != null) {
			this.handleMissRecs = handleMissRecs;
		}
	}

	public boolean isCheckInputFieldsRange() {
		return checkInputFieldsRange;
	}

	public void setCheckInputFieldsRange(boolean checkInputFieldsRange) {
		this.checkInputFieldsRange = checkInputFieldsRange;
	}

	/**
	 * Same null rule as setHandleMissRecs(Boolean): passing Boolean.FALSE sets false, passing null
	 * keeps the previous value.
	 */
	public void setCheckInputFieldsRange(Boolean checkInputFieldsRange) {
		if (checkInputFieldsRange != null) {
			this.checkInputFieldsRange = checkInputFieldsRange;
		}
	}

	public boolean isHasLayoutData() {
		return hasLayoutData;
	}

	public void setHasLayoutData(boolean hasLayoutData) {
		this.hasLayoutData = hasLayoutData;
	}

	public void setAutoCheckTimeField(boolean autoCheckTimeField) {
		this.autoCheckTimeField = autoCheckTimeField;
	}

	public void setDateTimeUnit(TimeInterval dateTimeUnit) {
		this.dateTimeUnit = dateTimeUnit;
	}

	public Double getStartTime() {
		return startTime;
	}

	/**
	 * Stores null as given, unlike the Boolean and Double overloads, so passing null clears an
	 * earlier start time.
	 */
	public void setStartTime(Double startTime) {
		this.startTime = startTime;
	}

	public Double getEndTime() {
		return endTime;
	}

	/**
	 * Same as setStartTime: null clears the end time.
	 */
	public void setEndTime(Double endTime) {
		this.endTime = endTime;
	}

	public void setNonStdStartTime(List<Integer> nonStdStartTime) {
		this.nonStdStartTime = nonStdStartTime;
	}

	public void setNonStdEndTime(List<Integer> nonStdEndTime) {
		this.nonStdEndTime = nonStdEndTime;
	}

	public ConvertorSettings getInputConvertorSettings() {
		return inputConvertorSettings;
	}

	public void setInputConvertorSettings(ConvertorSettings inputConvertorSettings) {
		this.inputConvertorSettings = inputConvertorSettings;
	}

	public void setValuesSelectSettings(ValuesSelectSettings valuesSelectSettings) {
		this.valuesSelectSettings = valuesSelectSettings;
	}

	public String getRegularDataStream() {
		return regularDataStream;
	}

	public void setRegularDataStream(String regularDataStream) {
		this.regularDataStream = regularDataStream;
	}

	public int getRegularTargetField() {
		return regularTargetField;
	}

	public void setRegularTargetField(int regularTargetField) {
		this.regularTargetField = regularTargetField;
	}

	public int getRegularRegionSizeField() {
		return regularRegionSizeField;
	}

	public void setRegularRegionSizeField(int regularRegionSizeField) {
		this.regularRegionSizeField = regularRegionSizeField;
	}

	public int getRegularTimeField() {
		return regularTimeField;
	}

	public void setRegularTimeField(int regularTimeField) {
		this.regularTimeField = regularTimeField;
	}

	public List<Integer> getRegularCoorFieldIdxList() {
		return regularCoorFieldIdxList;
	}

	public void setRegularCoorFieldIdxList(List<Integer> regularCoorFieldIdxList) {
		this.regularCoorFieldIdxList = regularCoorFieldIdxList;
	}

	public List<String> getRegularCoorFieldNameList() {
		return regularCoorFieldNameList;
	}

	public void setRegularCoorFieldNameList(List<String> regularCoorFieldNameList) {
		this.regularCoorFieldNameList = regularCoorFieldNameList;
	}

	public List<Integer> getRegularCycFieldList() {
		return regularCycFieldList;
	}

	public void setRegularCycFieldList(List<Integer> regularCycFieldList) {
		this.regularCycFieldList = regularCycFieldList;
	}

	public List<String> getRegularGeoKeyList() {
		return regularGeoKeyList;
	}

	public void setRegularGeoKeyList(List<String> regularGeoKeyList) {
		this.regularGeoKeyList = regularGeoKeyList;
	}

	public List<Integer> getRegularGeoKeyIdxList() {
		return regularGeoKeyIdxList;
	}

	public void setRegularGeoKeyIdxList(List<Integer> regularGeoKeyIdxList) {
		this.regularGeoKeyIdxList = regularGeoKeyIdxList;
	}

	public List<Integer> getRegularInputFieldIdxList() {
		return regularInputFieldIdxList;
	}

	public void setRegularInputFieldIdxList(List<Integer> regularInputFieldIdxList) {
		this.regularInputFieldIdxList = regularInputFieldIdxList;
	}

	public String getLayoutDataStream() {
		return layoutDataStream;
	}

	public void setLayoutDataStream(String layoutDataStream) {
		this.layoutDataStream = layoutDataStream;
	}

	public List<String> getLayoutGeoKeyList() {
		return layoutGeoKeyList;
	}

	public void setLayoutGeoKeyList(List<String> layoutGeoKeyList) {
		this.layoutGeoKeyList = layoutGeoKeyList;
	}

	public List<Integer> getLayoutGeoKeyIdxList() {
		return layoutGeoKeyIdxList;
	}

	public void setLayoutGeoKeyIdxList(List<Integer> layoutGeoKeyIdxList) {
		this.layoutGeoKeyIdxList = layoutGeoKeyIdxList;
	}

	public List<String> getLayoutRegionNameList() {
		return layoutRegionNameList;
	}

	public void setLayoutRegionNameList(List<String> layoutRegionNameList) {
		this.layoutRegionNameList = layoutRegionNameList;
	}

	public List<Integer> getLayoutRegionNameIdxList() {
		return layoutRegionNameIdxList;
	}

	public void setLayoutRegionNameIdxList(List<Integer> layoutRegionNameIdxList) {
		this.layoutRegionNameIdxList = layoutRegionNameIdxList;
	}

	public int getLayoutPolygonField() {
		return layoutPolygonField;
	}

	public void setLayoutPolygonField(int layoutPolygonField) {
		this.layoutPolygonField = layoutPolygonField;
	}

	public int getLayoutCentroidField() {
		return layoutCentroidField;
	}

	public void setLayoutCentroidField(int layoutCentroidField) {
		this.layoutCentroidField = layoutCentroidField;
	}

	public int getLayoutAreaField() {
		return layoutAreaField;
	}

	public void setLayoutAreaField(int layoutAreaField) {
		this.layoutAreaField = layoutAreaField;
	}

	public int getLayoutGeoIdField() {
		return layoutGeoIdField;
	}

	public void setLayoutGeoIdField(int layoutGeoIdField) {
		this.layoutGeoIdField = layoutGeoIdField;
	}

	public String getPointOccDataStream() {
		return pointOccDataStream;
	}

	public void setPointOccDataStream(String pointOccDataStream) {
		this.pointOccDataStream = pointOccDataStream;
	}

	public IntensityMeasure getPointOccIntensityMeasure() {
		return pointOccIntensityMeasure;
	}

	public void setPointOccIntensityMeasure(IntensityMeasure pointOccIntensityMeasure) {
		this.pointOccIntensityMeasure = pointOccIntensityMeasure;
	}

	public int getPointOccTimeField() {
		return pointOccTimeField;
	}

	public void setPointOccTimeField(int pointOccTimeField) {
		this.pointOccTimeField = pointOccTimeField;
	}

	public List<Integer> getPointOccCycFieldList() {
		return pointOccCycFieldList;
	}

	public void setPointOccCycFieldList(List<Integer> pointOccCycFieldList) {
		this.pointOccCycFieldList = pointOccCycFieldList;
	}

	public List<Integer> getPointOccCoorFieldIdxList() {
		return pointOccCoorFieldIdxList;
	}

	public void setPointOccCoorFieldIdxList(List<Integer> pointOccCoorFieldIdxList) {
		this.pointOccCoorFieldIdxList = pointOccCoorFieldIdxList;
	}

	public int getPointOccFrequencyWeightField() {
		return pointOccFrequencyWeightField;
	}

	public void setPointOccFrequencyWeightField(int pointOccFrequencyWeightField) {
		this.pointOccFrequencyWeightField = pointOccFrequencyWeightField;
	}

	public double getPointOccBandWidth() {
		return pointOccBandWidth;
	}

	public void setPointOccBandWidth(double pointOccBandWidth) {
		this.pointOccBandWidth = pointOccBandWidth;
	}

	/**
	 * Null keeps the bandwidth; for example, with the default 0, passing null leaves 0 and passing
	 * 2.5 sets 2.5.
	 */
	public void setPointOccBandWidth(Double pointOccBandWidth) {
		if (pointOccBandWidth != null) {
			this.pointOccBandWidth = pointOccBandWidth;
		}
	}

	public double getPointOccBandWidthPercent() {
		return pointOccBandWidthPercent;
	}

	public void setPointOccBandWidthPercent(double pointOccBandWidthPercent) {
		this.pointOccBandWidthPercent = pointOccBandWidthPercent;
	}

	/**
	 * Same null rule as setPointOccBandWidth(Double).
	 */
	public void setPointOccBandWidthPercent(Double pointOccBandWidthPercent) {
		if (pointOccBandWidthPercent != null) {
			this.pointOccBandWidthPercent = pointOccBandWidthPercent;
		}
	}

	public BandWidthUnit getPointOccBandWidthUnit() {
		return pointOccBandWidthUnit;
	}

	public void setPointOccBandWidthUnit(BandWidthUnit pointOccBandWidthUnit) {
		this.pointOccBandWidthUnit = pointOccBandWidthUnit;
	}

	public void setNewTargetField(int newTargetField) {
		this.newTargetField = newTargetField;
	}

	public void setNewTimeIndexField(int newTimeIndexField) {
		this.newTimeIndexField = newTimeIndexField;
	}

	public String getNewTimeIndexFieldName() {
		return newTimeIndexFieldName;
	}

	public void setNewTimeIndexFieldName(String newTimeIndexFieldName) {
		this.newTimeIndexFieldName = newTimeIndexFieldName;
	}

	public void setNewAreaSizeField(int newAreaSizeField) {
		this.newAreaSizeField = newAreaSizeField;
	}

	public void setNewCoordinateFieldIdxList(List<Integer> newCoordinateFieldIdxList) {
		this.newCoordinateFieldIdxList = newCoordinateFieldIdxList;
	}

	public List<String> getNewCoordinatesFieldNameList() {
		return newCoordinatesFieldNameList;
	}

	public void setNewCoordinatesFieldNameList(List<String> newCoordinatesFieldNameList) {
		this.newCoordinatesFieldNameList = newCoordinatesFieldNameList;
	}

	/**
	 * Builds the convertor that maps times of the input interval to consecutive indexes from the
	 * actual start time of the data on.
	 */
	public void createDateTimeConvertors(double start, double end) {
		// Reads inputConvertorSettings as it stands at this moment, null included, so set those
		// settings first; each call replaces the earlier convertor, and a later
		// setInputConvertorSettings does not reach a convertor already built.
		inputConvertor = DateTimeConvertorFactory.create(start, end, inputConvertorSettings);
	}

	/**
	 * Returns null until createDateTimeConvertors has run.
	 */
	public DateTimeConvertor getInputConvertor() {
		return inputConvertor;
	}
}
