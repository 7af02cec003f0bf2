/*
 * Holds string constants shared by the output code: the key names read from JSON settings, the
 * labels whose names end in Type, and wizard names. These are compile-time constants, so Java
 * copies their values into every class that references them when that class is compiled. Changing
 * a value therefore needs those classes recompiled as well.
 */
package com.qualara.ac.output.common.settings;

// 只是名字
public class ParameterNames {
	// JSON Parameters
	public static final String RequestVis = "artifacts";
	public static final String VisName = "name";
	public static final String Locale = "locale";
	public static final String TimeFormat = "timeFormat";
	public static final String DateFormat = "dateFormat"; 
	public static final String TimeStampFormat = "timestampFormat";
	public static final String TimeZone = "timeZone";
	public static final String JSChart = "JSChart";
	public static final String isGeoKey = "isGeoKey";
	public static final String isRequiredAllLocation = "isRequiredAllLocation";
	public static final String maxClusterCount = "maxClusterCount";
	public static final String maximalLocations = "maximalLocations";
	public static final String Field = "field";
	
	/**
	 * This group holds label strings rather than JSON keys. The string values are case-sensitive
	 * and are written exactly as they must appear.
	 */
	public static final String TableType = "Table";
	public static final String MapType = "Map";
	public static final String BubbleType = "Bubble";
	public static final String WordleType = "Wordle";
	public static final String BarType = "Bar";
	public static final String CurveType = "Curve";
	public static final String GeoMapType = "GeoMap";
	public static final String LayoutMapType = "LayoutMap";
	public static final String HexBinMapType = "HexBinMap";
	public static final String HistogramType = "Histogram";
	public static final String DotplotType = "Dotplot";
	public static final String CausesType = "Causes";
	public static final String EffectsType = "Effects";
	/**
	 * These entries sit in the same block as the Type labels, but their values are camel-case keys
	 * rather than type labels.
	 */
	public static final String ForecastedTimePoint = "forecasted";
	public static final String IsEncoded = "isEncoded";
	public static final String TopModel = "topModel";
	public static final String TopModelPercent = "topModelPercent";
	public static final String TopModelQuality = "topModelQuality";
	public static final String AutoScenarioTargetDetection = "autoScenarioTargetDetection";
	
	// GraphWizard
	public static final String Graph="Graph";
	
	// Word cloud wizard
	public static final String WordCloud="WordCloud";
	
	// box wizard
	public static final String Box = "Box";
}
