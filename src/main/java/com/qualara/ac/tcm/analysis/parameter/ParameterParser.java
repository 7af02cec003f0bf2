/*
 * Static helpers that read framework Parameters into RCASettings, ODSettings and SASettings. Each
 * public parse method reads flat values through ParamParser, builds a TimeSettings from the
 * TSDPOutput's date-time convertor, and then ties time points to indices in one of two directions.
 * When the optional isTesting flag is true, indices come straight from parameters and are mapped
 * to times; otherwise times come from parameters and are mapped to indices. encodeCyclicTime turns
 * a list of cyclic level values into one encoded time, and parseLag copies the optional maxLag
 * into lag.
 */
package com.qualara.ac.tcm.analysis.parameter;

import com.qualara.ac.acbase.ACUtils;
import com.qualara.ac.acbase.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.actimeseries.datetime.ConvertorSettings;
import com.qualara.ac.actimeseries.datetime.CyclicValidRange;
import com.qualara.ac.actimeseries.datetime.CyclicsEncoder;
import com.qualara.ac.actimeseries.datetime.DateTimeConvertor;
import com.qualara.ac.actimeseries.datetime.TimeInterval;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tcm.Utility;
import com.qualara.ac.tcm.i18n.Messages;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ParameterParser {
    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }

    /**
     * With autoOutlierDetection on, the time range and threshold come from the nested
     * "outlierDetection" struct; with it off, explicit outlier time points are read and converted
     * to indices instead. The generation, method and lag steps at the end run in both cases.
     */
    public static void parseRCASettings(
            RCASettings settings,
            Parameters parameters,
            TSDPOutput tsdpOutput) {
        ParamParser parser = ParamParser.getParser(parameters);

        settings.setDataEncoded(
                parser.getBool("isDataEncoded"));
        settings.setStopWhenNoOutlierTimePoints(
                parser.getBool("isStopWhenNoOutlierTimePoints"));
        settings.setSingleTargetTimeSeries(
                parser.getStringList("targetTimeSeries"));
        settings.setAutoOutlierDetection(
                parser.getBool("autoOutlierDetection"));

        // The flag is read once and decides in both branches whether indices or times are the
        // given side.
        boolean isTesting = isTesting(parameters);

        TimeSettings timeSettings = new TimeSettings();
        // The TimeSettings object is attached before it is filled, so everything set on it below
        // is seen through settings.
        settings.setTimeSettings(timeSettings);
        if (settings.isAutoOutlierDetection()) {
            StructParamValue paramValue =
                    parameters.getValueOf(
                            "outlierDetection",
                            StructParamValue.class);
            // The struct value is wrapped in a new Parameters so the same ParamParser getters can
            // read its members by name.
            ParamParser parserInner =
                    ParamParser.getParser(new Parameters(paramValue));
            //parse time range
            parseTimeSettings(
                    timeSettings,
                    parserInner,
                    tsdpOutput,
                    false,
                    isTesting,
                    true);

            // parseTimeSettings ran with furthest time off and useDefaultRange true, so a missing
            // start or end time did not throw; it also stored the tsdpOutput convertor fetched
            // here.
            DateTimeConvertor convertor =
                    timeSettings.getDateTimeConvertor();

            // In testing the indices come from the top-level parameters, not the struct, and the
            // times are rebuilt from them, overwriting any time parseTimeSettings stored.
            if (isTesting) {
                settings.setStartTimePointIndex(
                        parser.getInt("startTimePointIndex"));
                settings.setEndTimePointIndex(
                        parser.getInt("endTimePointIndex"));

                // A standard time is the value of mapIndex2Time narrowed to long.
                if (timeSettings.isStdTime()) {
                    timeSettings.setStdStartTime(
                            (long) convertor
                                    .mapIndex2Time(settings
                                            .getStartTimePointIndex()));
                    timeSettings.setStdEndTime(
                            (long) convertor
                                    .mapIndex2Time(settings
                                            .getEndTimePointIndex()));
                }
                else {
                    // Cyclic bounds are decoded into per-level values and trimmed to the remained
                    // levels, as in ODSettings.checkTimeRange.
                    CyclicsEncoder cyclicEncoder =
                            new CyclicsEncoder(
                                    convertor
                                            .getConvertorSettings()
                                            .getCyclicRangeList());

                    timeSettings.setNonStdStartTime(Utility.toIntList(
                            Arrays.copyOf(cyclicEncoder
                                    .decode(convertor
                                            .mapIndex2Time(settings
                                                    .getStartTimePointIndex())),
                                    convertor.getConvertorSettings()
                                            .getRemainedCyclics())));

                    timeSettings.setNonStdEndTime(Utility.toIntList(
                            Arrays.copyOf(cyclicEncoder
                                    .decode(convertor
                                            .mapIndex2Time(settings
                                                    .getEndTimePointIndex())),
                                    convertor.getConvertorSettings()
                                            .getRemainedCyclics())));
                }
            }
            else {
                // Outside testing parseTimeSettings also stores encoded cyclic times as std times,
                // so these two checks cover both standard and cyclic input; a missing bound leaves
                // its index unchanged.
                if (timeSettings.getStdStartTime() != null) {
                    settings.setStartTimePointIndex(
                            convertor.mapTime2Index(
                                    timeSettings.getStdStartTime()));
                }
                if (timeSettings.getStdEndTime() != null) {
                    settings.setEndTimePointIndex(
                            convertor.mapTime2Index(
                                    timeSettings.getStdEndTime()));
                }
            }
            // The threshold is read from inside the outlierDetection struct, unlike
            // parseODSettings which reads a top-level "threshold".
            settings.setThreshold(
                    getStructuredRealValue(
                            parameters,
                            "outlierDetection",
                            "threshold"));
        }
        else {
            // Stays null unless outlier points are actually supplied, and that null is what
            // setOutlierTimePoints stores at the end.
            List<Integer> outlierTimePoints = null;

            // Without auto detection parseTimeSettings is not called, so the convertor and the
            // standard-time flag are set on the TimeSettings here directly.
            DateTimeConvertor convertor =
                    tsdpOutput.getDateTimeConvertor();
            timeSettings.setDateTimeConvertor(convertor);
            ConvertorSettings convertorSettings =
                    convertor.getConvertorSettings();
            timeSettings.setStdTime(
                    TimeInterval.isStdDateTime(
                            convertorSettings.getTimeInterval()));

            // In testing the supplied outlierTimePoints are indices, and the std or cyclic time
            // lists are derived from them.
            if (isTesting) {
                outlierTimePoints =
                        parser.getIntList("outlierTimePoints");

                if (timeSettings.isStdTime()) {
                    List<Integer> stdOutlierTimePoints =
                            new ArrayList<Integer>(outlierTimePoints.size());

                    for (Integer element : outlierTimePoints) {
                        // Each index becomes a standard time through mapIndex2Time, stored as an
                        // int in this list.
                        stdOutlierTimePoints.add(
                                (int) convertor.
                                        mapIndex2Time(element));
                    }

                    settings.setStdOutlierTimePoints(
                            stdOutlierTimePoints);
                }
                else {
                    CyclicsEncoder cyclicEncoder =
                            new CyclicsEncoder(
                                    convertorSettings.getCyclicRangeList());

                    List<List<Integer>> nonStdOutlierTimePoints =
                            new ArrayList<List<Integer>>(
                                    outlierTimePoints.size());

                    // Each element is passed to decode as it stands and trimmed to the remained
                    // cyclic levels; with two remained levels every entry is a two-item list.
                    for (Integer element : outlierTimePoints) {
                        nonStdOutlierTimePoints.add(
                                Utility.toIntList(
                                        Arrays.copyOf(
                                                cyclicEncoder
                                                        .decode(element),
                                                convertorSettings
                                                        .getRemainedCyclics())));
                    }

                    settings.setNonStdOutlierTimePoints(
                            nonStdOutlierTimePoints);
                }
            }
            else {
                // Outside testing the times are the given side and the index list is derived from
                // them.
                if (timeSettings.isStdTime()) {
                    if (parser.hasParam
                            ("stdOutlierTimePoints")) {
                        List<Integer> stdOutlierTimePoints =
                                parser.getIntList(
                                        "stdOutlierTimePoints");

                        settings.setStdOutlierTimePoints(
                                stdOutlierTimePoints);

                        // A null or empty list is still stored as the std list but leaves
                        // outlierTimePoints null.
                        if (stdOutlierTimePoints != null &&
                            !stdOutlierTimePoints.isEmpty()) {
                            outlierTimePoints =
                                    new ArrayList<Integer>(
                                            stdOutlierTimePoints.size());

                            for (Integer value :
                                    stdOutlierTimePoints) {
                                outlierTimePoints.add(
                                        convertor.mapTime2Index(value));
                            }
                        }
                    }
                }
                else {
                    // Each cyclic time list is validated and encoded by encodeCyclicTime before
                    // being mapped to an index, so a list of the wrong length or an invalid
                    // combination throws ACException.
                    if (parser.hasParam
                            ("nonStdOutlierTimePoints")) {
                        CyclicsEncoder cyclicEncoder =
                                new CyclicsEncoder(
                                        convertorSettings
                                                .getCyclicRangeList());

                        List<List<Integer>> nonStdOutlierTimePoints =
                                parser.getIntListList
                                        ("nonStdOutlierTimePoints");

                        settings.setNonStdOutlierTimePoints(
                                nonStdOutlierTimePoints);

                        if (nonStdOutlierTimePoints != null &&
                            !nonStdOutlierTimePoints.isEmpty()) {
                            outlierTimePoints =
                                    new ArrayList<Integer>(
                                            nonStdOutlierTimePoints.size());

                            for (List<Integer> valueList :
                                    nonStdOutlierTimePoints) {
                                outlierTimePoints
                                        .add(
                                                convertor
                                                        .mapTime2Index(
                                                                encodeCyclicTime
                                                                        (
                                                                                "nonStdOutlierTimePoints",
                                                                                valueList,
                                                                                cyclicEncoder,
                                                                                convertorSettings)));
                            }
                        }
                    }
                }
            }
            // In testing this is the supplied index list itself; otherwise it is the derived list
            // or null.
            settings.setOutlierTimePoints(outlierTimePoints);
        }

        // These reads, and parseLag after them, run whichever outlier branch was taken.
        settings.setOldestGeneration(
                parser.getInt("oldestGeneration"));
        // The method is parsed from its string form by SubstitutedValuesMethod.fromString.
        settings.setMethod(
                SubstitutedValuesMethod
                        .fromString(parser.getString("substituedValuesMethod")));

        // Done last, so maxLag, when present, sets lag; when absent lag keeps its prior value.
        parseLag(settings, parameters);
    }

    /**
     * Follows the same steps as the auto-detection branch of parseRCASettings, but reads the time
     * range and threshold from the top-level parameters and then applies the optional maxLag and
     * maxTargetsNum.
     */
    public static void parseODSettings(
            ODSettings settings,
            Parameters parameters,
            TSDPOutput tsdpOutput) {
        ParamParser parser = ParamParser.getParser(parameters);

        settings.setDataEncoded(
                parser.getBool("isDataEncoded"));
        settings.setTargetTimeSeries(
                parser.getStringListList("targetTimeSeries"));
        settings.setThreshold(
                parser.getDouble("threshold"));

        boolean isTesting = isTesting(parameters);
        TimeSettings timeSettings = new TimeSettings();
        // useDefaultRange true lets start or end be absent here; ODSettings.checkTimeRange can
        // fill such gaps later from lag and t.
        parseTimeSettings(
                timeSettings,
                parser,
                tsdpOutput,
                false,
                isTesting,
                true);
        settings.setTimeSettings(timeSettings);

        DateTimeConvertor convertor = timeSettings.getDateTimeConvertor();

        // In testing the start and end indices are given and converted to times; standard bounds
        // become longs and cyclic bounds become trimmed level lists.
        if (isTesting(parameters)) {
            settings.setStartTimePointIndex(
                    parser.getInt("startTimePointIndex"));
            settings.setEndTimePointIndex(
                    parser.getInt("endTimePointIndex"));

            if (timeSettings.isStdTime()) {
                timeSettings.setStdStartTime(
                        (long) convertor
                                .mapIndex2Time(settings
                                        .getStartTimePointIndex()));
                timeSettings.setStdEndTime(
                        (long) convertor
                                .mapIndex2Time(settings
                                        .getEndTimePointIndex()));
            }
            else {
                CyclicsEncoder cyclicEncoder =
                        new CyclicsEncoder(
                                convertor
                                        .getConvertorSettings()
                                        .getCyclicRangeList());

                timeSettings.setNonStdStartTime(Utility.toIntList(
                        Arrays.copyOf(cyclicEncoder
                                .decode(convertor
                                        .mapIndex2Time(settings
                                                .getStartTimePointIndex())),
                                convertor.getConvertorSettings()
                                        .getRemainedCyclics())));
                timeSettings.setNonStdEndTime(Utility.toIntList(
                        Arrays.copyOf(cyclicEncoder
                                .decode(convertor
                                        .mapIndex2Time(settings
                                                .getEndTimePointIndex())),
                                convertor.getConvertorSettings()
                                        .getRemainedCyclics())));
            }
        }
        else {
            // Outside testing only bounds that were supplied are turned into indices; encoded
            // cyclic bounds are stored as std times too, so they are covered here.
            if (timeSettings.getStdStartTime() != null) {
                settings.setStartTimePointIndex(
                        convertor.mapTime2Index(
                                timeSettings.getStdStartTime()));
            }
            if (timeSettings.getStdEndTime() != null) {
                settings.setEndTimePointIndex(
                        convertor.mapTime2Index(
                                timeSettings.getStdEndTime()));
            }
        }

        parseLag(settings, parameters);

        // maxTargetsNum is optional here; when absent the field keeps its value, and the value
        // must be an IntParamValue or the cast throws.
        Parameter param = parameters.getParameter("maxTargetsNum");
        if (param != null) {
            settings.setMaxTargetsNum(
                    ((IntParamValue) param.getValue()).getValue().intValue());
        }
    }

    /**
     * Unlike the other two, this requires a furthest time as well as start and end whenever not
     * testing, and parses lag before the time settings.
     */
    public static void parseSASettings(
            SASettings settings,
            Parameters parameters,
            TSDPOutput tsdpOutput) {
        ParamParser parser = ParamParser.getParser(parameters);

        settings.setDataEncoded(
                parser.getBool("isDataEncoded"));
        settings.setRootTimeSeries(
                parser.getStringList("rootTimeSeries"));
        settings.setGetSubstitutedValuesFromData(
                parser.getBool("getSubstitutedValuesFromData"));
        // Substituted values come either from data series, given by names and a start index, or
        // from an explicit list of doubles converted to an array.
        if (settings.isGetSubstitutedValuesFromData()) {
            settings.setSubstitutedValuesSeries(
                    parser.getStringList("substitutedValuesSeries"));
            settings.setSubstitutedValuesStartIndexInSeries(
                    parser.getInt("substitutedValuesStartIndexInSeries"));
        }
        else {
            settings.setSubstitutedValues(
                    ACUtils.toDArray(
                            parser.getDoubleList("substitutedValues")));
        }
        settings.setTargetTimeSeries(
                parser.getStringListList("targetTimeSeries"));
        settings.setYongestGeneration(
                parser.getInt("youngestGeneration"));
        // Read with getInt as a regular parameter, not looked up as optional as in
        // parseODSettings.
        settings.setMaxTargetsNum(
                parser.getInt("maxTargetsNum"));
        settings.setRawValues(
                parser.getBool("isRawValues"));
        settings.setConfidenceIntervals(
                parser.getBool("isConfidenceIntervals"));
        settings.setScenarioID(
                parser.getString("scenarioID"));
        settings.setConfidenceLevel(
                parser.getDouble("confidenceLevel"));
        settings.setReadOnlyOriginalData(
                parser.getBool("isReadOnlyOriginalData"));

        parseLag(settings, parameters);

        boolean isTesting = isTesting(parameters);
        TimeSettings timeSettings = new TimeSettings();
        // parseFurthestTime true and useDefaultRange false: outside testing, a missing start, end
        // or furthest time throws ACException inside this call.
        parseTimeSettings(
                timeSettings,
                parser,
                tsdpOutput,
                true,
                isTesting,
                false);
        settings.setTimeSettings(timeSettings);

        DateTimeConvertor convertor = timeSettings.getDateTimeConvertor();

        // In testing all three indices are given and each is converted to a standard or a trimmed
        // cyclic time.
        if (isTesting) {
            settings.setStartTimePointIndex(
                    parser.getInt("startTimePointIndex"));
            settings.setEndTimePointIndex(
                    parser.getInt("endTimePointIndex"));
            settings.setFurthestTimePointIndex(
                    parser.getInt("furthestTimePointIndex"));

            if (timeSettings.isStdTime()) {
                timeSettings.setStdStartTime(
                        (long) convertor
                                .mapIndex2Time(settings
                                        .getStartTimePointIndex()));
                timeSettings.setStdEndTime(
                        (long) convertor
                                .mapIndex2Time(settings
                                        .getEndTimePointIndex()));
                timeSettings.setStdFurthestTime(
                        (long) convertor
                                .mapIndex2Time(settings
                                        .getFurthestTimePointIndex()));
            }
            else {
                CyclicsEncoder cyclicEncoder =
                        new CyclicsEncoder(
                                convertor
                                        .getConvertorSettings()
                                        .getCyclicRangeList());

                timeSettings.setNonStdStartTime(Utility.toIntList(
                        Arrays.copyOf(cyclicEncoder
                                .decode(convertor
                                        .mapIndex2Time(settings
                                                .getStartTimePointIndex())),
                                convertor.getConvertorSettings()
                                        .getRemainedCyclics())));
                timeSettings.setNonStdEndTime(Utility.toIntList(
                        Arrays.copyOf(cyclicEncoder
                                .decode(convertor
                                        .mapIndex2Time(settings
                                                .getEndTimePointIndex())),
                                convertor.getConvertorSettings()
                                        .getRemainedCyclics())));
                timeSettings.setNonStdFurthestTime(Utility.toIntList(
                        Arrays.copyOf(cyclicEncoder
                                .decode(convertor
                                        .mapIndex2Time(settings
                                                .getFurthestTimePointIndex())),
                                convertor.getConvertorSettings()
                                        .getRemainedCyclics())));
            }
        }
        else {
            // No null checks are needed here: outside testing parseTimeSettings has already thrown
            // if any of the three std times was missing.
            settings.setStartTimePointIndex(
                    convertor.mapTime2Index(
                            timeSettings.getStdStartTime()));
            settings.setEndTimePointIndex(
                    convertor.mapTime2Index(
                            timeSettings.getStdEndTime()));
            settings.setFurthestTimePointIndex(
                    convertor.mapTime2Index(
                            timeSettings.getStdFurthestTime()));
        }
    }

    /**
     * Sets the convertor and the standard-time flag, then reads whichever bounds are present in
     * standard or cyclic form. Cyclic bounds are also encoded and stored as std times, which lets
     * callers map both kinds with mapTime2Index. The two flags decide whether missing bounds
     * throw.
     */
    private static void parseTimeSettings(
            TimeSettings settings,
            ParamParser parser,
            TSDPOutput tsdpOutput,
            boolean parseFurthestTime,
            boolean isTesting,
            boolean useDefaultRange) {
        DateTimeConvertor convertor =
                tsdpOutput.getDateTimeConvertor();
        settings.setDateTimeConvertor(convertor);
        ConvertorSettings convertorSettings = convertor.getConvertorSettings();
        settings.setStdTime(
                TimeInterval.isStdDateTime(convertorSettings.getTimeInterval()));

        Long startTime = null;
        Long endTime = null;
        Long furthestTime = null;

        // Standard bounds are plain longs read directly; each is optional at this point.
        if (settings.isStdTime()) {
            if (parser.hasParam("stdStartTime")) {
                startTime = parser.getLong("stdStartTime");
                settings.setStdStartTime(startTime);
            }

            if (parser.hasParam("stdEndTime")) {
                endTime = parser.getLong("stdEndTime");
                settings.setStdEndTime(endTime);
            }

            if (parseFurthestTime &&
                parser.hasParam("stdFurthestTime")) {
                furthestTime = parser.getLong("stdFurthestTime");
                settings.setStdFurthestTime(furthestTime);
            }
        }
        else {
            // Cyclic bounds are lists of level values, kept as given and also encoded into a
            // single long.
            CyclicsEncoder cyclicEncoder =
                    new CyclicsEncoder(convertorSettings.getCyclicRangeList());

            if (parser.hasParam("nonStdStartTime")) {
                List<Integer> startList =
                        parser.getIntList("nonStdStartTime");
                settings.setNonStdStartTime(startList);
                // encodeCyclicTime returns null for an empty list, so startTime stays null and the
                // missing-range check below can still fire.
                startTime =
                        encodeCyclicTime(
                                "nonStdStartTime",
                                startList,
                                cyclicEncoder,
                                convertorSettings);
                // The encoded value is stored as the std start time; the non-testing branches of
                // the callers read it from there for cyclic input as well.
                settings.setStdStartTime(startTime);
            }

            if (parser.hasParam("nonStdEndTime")) {
                List<Integer> endList =
                        parser.getIntList("nonStdEndTime");
                settings.setNonStdEndTime(endList);
                endTime =
                        encodeCyclicTime(
                                "nonStdEndTime",
                                endList,
                                cyclicEncoder,
                                convertorSettings);
                settings.setStdEndTime(endTime);
            }

            // The furthest time is read only when asked for, which only parseSASettings does.
            if (parseFurthestTime &&
                parser.hasParam("nonStdFurthestTime")) {
                List<Integer> endList =
                        parser.getIntList("nonStdFurthestTime");
                settings.setNonStdFurthestTime(endList);
                furthestTime =
                        encodeCyclicTime(
                                "nonStdFurthestTime",
                                endList,
                                cyclicEncoder,
                                convertorSettings);
                settings.setStdFurthestTime(furthestTime);
            }
        }

        // Example: an SA call, not testing, that gives a start but no end throws
        // MISSING_TIME_POINT_RANGE; the same input in OD or RCA passes because useDefaultRange is
        // true. Testing skips both checks.
        if (!isTesting && !useDefaultRange &&
            (startTime == null || endTime == null)) {
            throw new ACException(Messages.MISSING_TIME_POINT_RANGE);
        }

        // The furthest time is required outside testing whenever it was asked for.
        if (!isTesting &&
            parseFurthestTime && furthestTime == null) {
            throw new ACException(Messages.MISSING_FURTHEST_TIME_POINT);
        }
    }

    /**
     * maxLag is optional; when absent lag is left as it was, and when present its value must be an
     * IntParamValue.
     */
    private static void parseLag(
            AnalysisSettings settings, Parameters parameters) {
        Parameter param = parameters.getParameter("maxLag");
        if (param != null) {
            settings.setLag(
                    ((IntParamValue) param.getValue()).getValue().intValue());
        }
    }

    /**
     * Looks up the named struct, takes the named member from it and reads it as a real value; a
     * member of another value type fails the cast.
     */
    private static double getStructuredRealValue(
            Parameters parameters, String paramName, String valueName) {
        StructParamValue paramValue =
                parameters.getValueOf(
                        paramName, StructParamValue.class);
        Parameter param = paramValue.get(valueName);
        return ((RealParamValue)param.getValue()).getValue();
    }

    /**
     * Returns null for a null or empty list, without validation. Otherwise the list must hold
     * exactly getRemainedCyclics() values; any lower levels missing from it are filled with each
     * level's range minimum before encoding.
     */
    public static Long encodeCyclicTime(
            String timeParamName,
            List<Integer> timeList,
            CyclicsEncoder cyclicEncoder,
            ConvertorSettings convertorSettings) {
        Long result = null;
        if (timeList != null && !timeList.isEmpty()) {
            List<CyclicValidRange> cyclicRangeList =
                    convertorSettings.getCyclicRangeList();

            // Example: with three cyclic levels and two remained, [5, 3] passes, while [5] or [5,
            // 3, 1] throws NOT_EQUAL_PARAMETER_SIZE naming the list and the parameter.
            if (timeList.size() != convertorSettings.getRemainedCyclics()) {
                throw new ACException(
                        Messages.NOT_EQUAL_PARAMETER_SIZE,
                        toArrayFormat(timeList),
                        timeParamName,
                        convertorSettings.getRemainedCyclics());
            }

            double[] cyclicValues = null;
            // Continuing the example, [5, 3] becomes [5.0, 3.0, min of level three] before
            // encoding.
            if (timeList.size() < cyclicRangeList.size()) {
                cyclicValues = new double[cyclicRangeList.size()];

                for (int i = 0; i < timeList.size(); i++) {
                    cyclicValues[i] = timeList.get(i);
                }

                // remaining cyclic levels default to their minimum
                for (int i = timeList.size(); i < cyclicValues.length; i++) {
                    cyclicValues[i] = cyclicRangeList.get(i).getMin();
                }
            }
            else {
                // When the list already covers every level it is encoded as given.
                cyclicValues = toDoubleArray(timeList);
            }

            // The encoder reports an impossible combination of level values as a missing value,
            // which is turned into INVALID_CYCLIC_TIME; a valid result is truncated to long.
            double dVal = cyclicEncoder.encode(cyclicValues);
            if (MissingValue.isMissing(dVal)) {
                throw new ACException(Messages.INVALID_CYCLIC_TIME,
                        toArrayFormat(timeList), timeParamName);
            }

            result = (long) dVal;
        }
        return result;
    }

    /**
     * Widens each Integer to double; a null element would throw on unboxing.
     */
    private static double[] toDoubleArray(List<Integer> intList) {
        double[] result = new double[intList.size()];
        for (int i = 0; i < intList.size(); i++) {
            result[i] = intList.get(i);
        }
        return result;
    }

    /**
     * Renders the list for error messages, e.g. [5, 3] becomes "[5, 3]" and an empty list "[]".
     */
    private static String toArrayFormat(List<Integer> timeList) {
        StringBuilder result = new StringBuilder("[");
        for (int i = 0; i < timeList.size(); i++) {
            if (i != 0) {
                result.append(", ");
            }
            result.append(timeList.get(i));
        }
        result.append("]");
        return result.toString();
    }

    /**
     * Testing mode is off unless an "isTesting" parameter is present; when present its value must
     * be a BoolParamValue.
     */
    private static boolean isTesting(Parameters parameters) {
        boolean result = false;
        Parameter param = parameters.getParameter("isTesting");
        if (param != null) {
            result = ((BoolParamValue)param.getValue()).getValue();
        }
        return result;
    }
}
