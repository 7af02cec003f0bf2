/*
 * Turns the framework parameter set for a scenario-analysis run into an SASettings object,
 * validating field layout, target series, substituted values and the time range along the way.
 * parseSASettings is the entry point. It first resolves the metric, value, split and dimension
 * fields against the variable list and builds the combined index array used to parse every series
 * identifier. It then reads targets, substituted values and optional flags, and finally the time
 * settings through parseTimeSettings. An invalid setting ends the call with an ACException, except
 * for targets outside the predictor model list, which raise only a warning; the helpers encode or
 * decode cyclic time parts for non-standard intervals.
 */
package com.qualara.ac.tsc.analysis.parameter;

import com.qualara.ac.acbase.collections.ArrayUtils;
import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.actimeseries.datetime.ConvertorSettings;
import com.qualara.ac.actimeseries.datetime.CyclicValidRange;
import com.qualara.ac.actimeseries.datetime.CyclicsEncoder;
import com.qualara.ac.actimeseries.datetime.DateTimeConvertor;
import com.qualara.ac.actimeseries.datetime.TimeInterval;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tsc.base.TSUtils;
import com.qualara.ac.tsc.i18n.Messages;
import com.qualara.ac.tsc.score.base.ContainerParser;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ParameterParser {
    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }

    private static Logger log = Logger.getLogger(ParameterParser.class);

    /**
     * Fills settings in a fixed order: targets and substituted values need the dimMetric index
     * array, and the forecast span and range checks need the time settings. varList describes the
     * model fields, while inputDataVarList describes the input data used for substituted series
     * and point counts.
     */
    public static void parseSASettings(SASettings settings, Parameters parameters,
            TSDPOutput tsdpOutput, VarList varList, VarList inputDataVarList,
            ContainerParser conParser, ACMessageService msgService) {
        ParamParser parser = ParamParser.getParser(parameters);
        List<List<String>> targetSeriesStrings = parser.getStringListList(ParameterNames.TARGET_TIME_SERIES);
        // A null or empty target list fails before any field lookup.
        if ((targetSeriesStrings == null) || targetSeriesStrings.isEmpty()) {
            throw new ACException(Messages.MISSING_TARGET_TIME_SERIES);
        }
        List<FieldID> fieldIDList = new ArrayList<FieldID>();
        String metricFieldName = tsdpOutput.getMetricField();

        List<String> dimFieldNameList = tsdpOutput.getDimFields();
        List<String> splitFieldNameList = tsdpOutput.getSplitFieldList();
        int numOfSeries = tsdpOutput.getNumberOfSeries();
        if (numOfSeries < 1) {
            throw new ACException(Messages.INVALID_NUMBER_OF_TIME_SERIES);
        }
        settings.setNumOfSeries(numOfSeries);

        // A result of -1 from getVarIndex means the field is not in varList; the variable list is
        // logged at debug level before the call fails.
        int metricIndex = TSUtils.getVarIndex(varList, metricFieldName);
        if (metricIndex == -1) {
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug(varList.toString());
            }
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("metricField:" + metricFieldName);
            }
            throw new ACException(Messages.INVALID_METRIC_FIELD_SETTING);
        }
        settings.setMetricField(metricFieldName);
        String valueField = tsdpOutput.getValueField();


        int valueFieldIndex = TSUtils.getVarIndex(varList, valueField);
        if (valueFieldIndex == -1) {
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug(varList.toString());
            }
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("valueField:" + valueField);
            }
            throw new ACException(Messages.INVALID_VALUE_FIELD_SETTING);
        }
        settings.setValueField(valueField);
        settings.setValuesFieldIndex(valueFieldIndex);

        int[] splitFieldIndexList = TSUtils.getVarIndex(varList, splitFieldNameList);
        // Each split field must resolve to a distinct index; a duplicate, or a -1 for an unknown
        // name, rejects the whole list.
        if (TSUtils.hasDuplicate(splitFieldIndexList)) {
            throw new ACException(Messages.INVALID_SPLIT_FIELD_LIST_SETTING);
        }
        for (int i : splitFieldIndexList) {
            if (i == -1) {
                throw new ACException(Messages.INVALID_SPLIT_FIELD_LIST_SETTING);
            }
        }

        int[] dimFieldIndexList = TSUtils.getVarIndex(varList, dimFieldNameList);
        // Dimension fields follow the same rules as split fields: distinct indices and no unknown
        // names.
        if (TSUtils.hasDuplicate(dimFieldIndexList)) {
            throw new ACException(Messages.INVALID_DIM_FIELD_LIST_SETTING);
        }
        for (int i : dimFieldIndexList) {
            if (i == -1) {
                throw new ACException(Messages.INVALID_DIM_FIELD_LIST_SETTING);
            }
        }
        // The metric field may not also be a dimension or split field, because it takes its own
        // last slot in the combined index array.
        if ((ArrayUtils.indexOf(dimFieldIndexList, metricIndex) >= 0)
                || (ArrayUtils.indexOf(splitFieldIndexList, metricIndex) >= 0)) {
            throw new ACException(Messages.INVALID_METRIC_FIELD_SETTING);
        }

        settings.setSplitFieldIndex(splitFieldIndexList);
        settings.setDimFieldIndex(dimFieldIndexList);
        // The combined layout is split indices, then dimension indices, then the metric index
        // last; for example, split [3], dims [1, 2] and metric 5 give [3, 1, 2, 5]. Every series
        // identifier is parsed against this order.
        int[] dimMetricFieldIndex = new int[splitFieldIndexList.length + dimFieldIndexList.length + 1];
        System.arraycopy(splitFieldIndexList, 0, dimMetricFieldIndex, 0, splitFieldIndexList.length);
        System.arraycopy(dimFieldIndexList, 0, dimMetricFieldIndex, splitFieldIndexList.length, dimFieldIndexList.length);
        dimMetricFieldIndex[dimMetricFieldIndex.length - 1] = metricIndex;
        settings.setDimMetricFieldIndex(dimMetricFieldIndex);

        // Targets whose string form is not in this list are skipped with a warning rather than
        // rejected.
        List<String> valid_targets = conParser.getPredictorArimaModelTargetList();

        // A set, so targets that share a metric value contribute one entry.
        Set<String> metricList = new HashSet<String>();
        Variable metricVar = varList.getVar(metricFieldName);
        Encoder encoder = metricVar.getEncoder();

        boolean hasInvalidTarget = false;
        for (List<String> targetStrings : targetSeriesStrings) {
            // Empty inner lists are ignored rather than treated as errors.
            if (targetStrings.isEmpty()) {
                continue;
            }

            FieldID f = null;
            if (splitFieldIndexList != null && splitFieldIndexList.length > 0) {
                // Target strings name only dimension and metric values, so one empty string per
                // split field is prepended to line up with the combined index array; for example,
                // one split field and target [east, sales] becomes ["", east, sales].
                List<String> expandStringField = new ArrayList<String>(splitFieldIndexList.length + targetStrings.size());
                for (int splitFieldIndex : splitFieldIndexList) {
                    expandStringField.add("");
                }
                expandStringField.addAll(targetStrings);
                f = TSUtils.parseFieldID(varList, expandStringField, dimMetricFieldIndex,
                        msgService);
            } else {
                f = TSUtils.parseFieldID(varList, targetStrings, dimMetricFieldIndex,
                        msgService);
            }
            // A null result from parseFieldID skips the entry.
            if (f != null) {
                if (f.hasWildcard()) {
                    // A wildcard target is expanded into every concrete series it matches, and
                    // each of those is checked for duplicates and against the valid target list.
                    List<FieldID> r = TSUtils.expandWildcardFieldID(varList, f,
                            dimMetricFieldIndex);
                    for (FieldID field : r) {
                        if (!fieldIDList.contains(field)) {
                            if (valid_targets.contains(field.toString())) {
                                fieldIDList.add(field);
                                int[] dimMetricVal = field.getDimMetricValue();
                                // The last element of the dim-metric value is the metric code,
                                // which is decoded back to its label through the metric variable's
                                // encoder.
                                metricList.add(((Object) encoder.decode(dimMetricVal[dimMetricVal.length - 1])).toString());
                            } else {
                                hasInvalidTarget = true;
                            }
                        }
                    }
                } else {
                    if (!fieldIDList.contains(f)) {
                        if (valid_targets.contains(f.toString())) {
                            fieldIDList.add(f);
                            int[] dimMetricVal = f.getDimMetricValue();
                            metricList.add(((Object) encoder.decode(dimMetricVal[dimMetricVal.length - 1])).toString());
                        } else {
                            hasInvalidTarget = true;
                        }
                    }
                }
            }
        }
        // Fails when no target survived parsing, expansion and filtering, even if the raw
        // parameter was non-empty.
        if (fieldIDList.isEmpty()) {
            throw new ACException(Messages.MISSING_TARGET_TIME_SERIES);
        }
        if (hasInvalidTarget) {
            TSUtils.sendWarningMessage(msgService, Messages.INVALID_TARGET_MODEL_TYPE);
        }

        settings.setTargetSeries(fieldIDList);
        settings.setMetricValueList(new ArrayList<String>(metricList));

        //substituted Values
        Parameter subValuesParameter = parameters.getParameter(ParameterNames.SUBSTITUTED_VALUES);
        if (subValuesParameter != null) {
            // Each list element is a struct whose members are matched by name; any other member is
            // ignored.
            ListParamValue valList = (ListParamValue) subValuesParameter.getValue();
            Iterator<ParamValue> paramValIter = valList.iterator();
            List<SubstitutedValues> subValuesList = new ArrayList<SubstitutedValues>();
            while (paramValIter.hasNext()) {
                ParamValue paramVal = paramValIter.next();
                Iterator<Parameter> paramIter = ((StructParamValue) paramVal).iterator();
                SubstitutedValues substitutedValues = new SubstitutedValues();
                while (paramIter.hasNext()) {
                    Parameter param = paramIter.next();
                    if (ParameterNames.SUBSTITUTED_VALUES_SERIES.equals(param.getName())) {
                        List<String> subTimeSeries = (List<String>) param.getValue().getRawValue();
                        //sub time series could be missing
                        if (isValidTimeSeries(subTimeSeries, settings)) {
                            // A series with the right length and no null parts is parsed against
                            // the input data variables, and this entry then reads its values from
                            // the data.
                            substitutedValues.setSeriesSubstitutedValues(TSUtils.parseFieldID(inputDataVarList, subTimeSeries, dimMetricFieldIndex, msgService));
                            substitutedValues.setGetSubstitutedValuefromSetting(false);//now get values from the input data
                        }
                    } else if (ParameterNames.SUBSTITUTED_VALUES_SPECIFIED.equals(param.getName())) {
                        List<Double> vals = (List<Double>) param.getValue().getRawValue();
                        // Explicit values are stored as given; their count is checked against the
                        // time range later.
                        substitutedValues.setSpecifiedSubstitutedValues(vals.toArray(new Double[0]));
                    } else if (ParameterNames.PREDICTOR.equals(param.getName())) {
                        List<String> predictor = (List<String>) param.getValue().getRawValue();
                        substitutedValues.setPredictor(predictor);

                        //now, get predictor field id
                        FieldID f = TSUtils.parseFieldID(varList, predictor, dimMetricFieldIndex, msgService);
                        // The predictor must name a single series, so a wildcard is rejected.
                        if (f != null) {
                            if (f.hasWildcard()) {
                                throw new ACException(Messages.INVALID_SUBSTITUTED_TIME_SERIES);
                            } else {
                                substitutedValues.setPredictorFID(f);
                            }
                        }
                    }
                }
                subValuesList.add(substitutedValues);
            }
            // An empty substitutedValues list is an error, while an absent parameter leaves
            // substituted values unset.
            if (subValuesList.isEmpty()) {
                throw new ACException(Messages.MISSING_SUBSTITUTED_VALUES);
            }
            settings.setSubstitutedValues(subValuesList);
        }

        //check valid existance of parameters
        //confidence intervals
        if (parser.hasParam(ParameterNames.IS_CONFIDENCE_INTERVALS)) {
            settings.setConfidenceIntervals(parser.getBool(ParameterNames.IS_CONFIDENCE_INTERVALS));
        }

        //scenario id
        if (parser.hasParam(ParameterNames.SCENARIO_ID)) {
            settings.setScenarioID(parser.getString(ParameterNames.SCENARIO_ID));
        }


        //confidenceLevel
        if (parser.hasParam(ParameterNames.CONFIDENCE_LEVEL)) {
            settings.setConfidenceLevel(parser.getDouble(ParameterNames.CONFIDENCE_LEVEL));
        }

        //hasPredictorsFutureValues
        if (parser.hasParam(ParameterNames.HAS_PREDICTOR_FUTURE_VALUES)) {

        }

        if (parser.hasParam(ParameterNames.PARALLEL_MODE)) {
            settings.setParallelMode(parser.getString(ParameterNames.PARALLEL_MODE));
        }
        //auto mode: choose by the estimated data size in MB
        if (settings.getParallelMode().equals("AUTO_SELECT")) {
            // The estimated size in MB is points times series times 8 bytes, and the cast makes
            // the whole product a long. For example, 100000 points and 100 series give 80000000
            // bytes, or 76 MB, which selects DATA_PARALLEL; anything under 64 MB selects
            // TASK_PARALLEL.
            long v = (long) settings.getNumOfTimePoints()*settings.getNumOfSeries()*8/(1024*1024);
            if (v < 64) {
                settings.setParallelMode("TASK_PARALLEL");
            } else {
                settings.setParallelMode("DATA_PARALLEL");
            }
        }

        if (parser.hasParam(ParameterNames.IS_OUTPUT_RAW_SCORE_VALUE)) {
            settings.setOutputRawScoreValues(parser.getBool(ParameterNames.IS_OUTPUT_RAW_SCORE_VALUE));
        }

        // In testing mode the time indices are read directly and the times are derived from them;
        // otherwise the times are read and the indices are derived.
        boolean isTesting = isTesting(parameters);
        //handle time settings
        TimeSettings timeSettings = new TimeSettings();
        // Furthest time is required and the default-range option is off, so a missing start or end
        // time fails outside testing.
        ParameterParser.parseTimeSettings(timeSettings, parser, conParser.getTsdpOutput(), true, isTesting, false);
        settings.setTimeSettings(timeSettings);
        DateTimeConvertor convertor = timeSettings.getDateTimeConvertor();
        if (isTesting) {
            settings.setStartTimePointIndex(parser.getInt(ParameterNames.START_TIMEPOINT_INDEX));
            settings.setEndTimePointIndex(parser.getInt(ParameterNames.END_TIMEPOINT_INDEX));
            settings.setFurthestTimePointIndex(parser.getInt(ParameterNames.FURTHEST_TIMEPOINT_INDEX));
            if (timeSettings.isStdTime()) {
                timeSettings.setStdStartTime((long) convertor.mapIndex2Time(settings.getStartTimePointIndex()));
                timeSettings.setStdEndTime((long) convertor.mapIndex2Time(settings.getEndTimePointIndex()));
                timeSettings.setStdFurthestTime((long) convertor.mapIndex2Time(settings.getFurthestTimePointIndex()));
            } else {
                CyclicsEncoder cyclicEncoder = new CyclicsEncoder(convertor.getConvertorSettings().getCyclicRangeList());
                // The decoded cyclic parts are cut to the leading remainedCyclics entries, which
                // is the length encodeCyclicTime accepts.
                timeSettings.setNonStdStartTime(toIntList(Arrays.copyOf(cyclicEncoder.decode(convertor.mapIndex2Time(settings.getStartTimePointIndex())), convertor.getConvertorSettings().getRemainedCyclics())));
                timeSettings.setNonStdEndTime(toIntList(Arrays.copyOf(cyclicEncoder.decode(convertor.mapIndex2Time(settings.getEndTimePointIndex())), convertor.getConvertorSettings().getRemainedCyclics())));
                timeSettings.setNonStdFurthestTime(toIntList(Arrays.copyOf(cyclicEncoder.decode(convertor.mapIndex2Time(settings.getFurthestTimePointIndex())), convertor.getConvertorSettings().getRemainedCyclics())));
            }
        } else {
            // For non-standard intervals, getStdStartTime also holds the encoded value, because
            // parseTimeSettings stores the cyclic encoding there.
            settings.setStartTimePointIndex(convertor.mapTime2Index(timeSettings.getStdStartTime()));
            settings.setEndTimePointIndex(convertor.mapTime2Index(timeSettings.getStdEndTime()));
            settings.setFurthestTimePointIndex(convertor.mapTime2Index(timeSettings.getStdFurthestTime()));
        }

        //furthest time should be larger than the last time point
        //calculate the user time lapsed to furthest time
        settings.setForecastSpan(settings.getFurthestTimePointIndex() - convertor.getNumOfPoints() + 1);
        //forecast span should be > 0
        if (settings.getForecastSpan() <= 0) {
            // The forecast span counts points past the last one the convertor knows: with 100
            // points and furthest index 105 it is 105 - 100 + 1 = 6, while a furthest index of 99
            // or less gives 0 or below and fails here.
            throw new ACException(Messages.INVALID_FURTHEST_TIME_POINT);
        }

        //validate substituted values count and time range
        int numberOfPoints = TSUtils.getListVariableElementCount(inputDataVarList, valueFieldIndex);
        // Explicit substituted values must cover end minus start points; for example, start 10 and
        // end 14 need exactly 4 values.
        int valueCount = settings.getEndTimePointIndex() - settings.getStartTimePointIndex();
        for(SubstitutedValues subValue : settings.getSubstitutedValues()) {
            if(subValue.isGetSubstitutedValuefromSetting() && 
                    (subValue.getSpecifiedSubstitutedValues().length != valueCount)) {
                throw new ACException(Messages.INVALID_SUBSTITUTED_VALUES);
            }
        }
        // An end index at or beyond the data's point count always ends in an exception. It is
        // INVALID_TIME_POINT_RANGE when future values exist. Otherwise it is INVALID_SETTING if a
        // data-sourced substituted series is not among the ARIMA predictor IDs, and
        // INVALID_TIME_POINT_RANGE if it is.
        if (settings.getEndTimePointIndex() >= numberOfPoints) {
            //if have future values
            if (settings.hasFutureValues()) {
                //can not have future values for all time range
                throw new ACException(Messages.INVALID_TIME_POINT_RANGE);
            } else {
                //in case end time is beyond of the model building time range, 
                //need check the substituted value series has invalid setting:
                //if the substituted values do not come from future values or the auxiliary value series
                //used for building the model, report an error
                HashSet<String> preIDs = new HashSet<String>();
                // Collects every predictor ID of every ARIMA model into one set for the membership
                // test below.
                Map<String, ArrayList<String>> arimaPredictorMap = conParser.getArimaModel();
                for (ArrayList<String> preList : arimaPredictorMap.values()) {
                    preIDs.addAll(preList);
                }

                for (SubstitutedValues subValue : settings.getSubstitutedValues()) {
                    if (subValue.isGetSubstitutedValuefromSetting() == false) {
                        FieldID predictorFID = subValue.getSeriesSubstitutedValues();
                        if (preIDs.contains(predictorFID.toString()) == false) {
                            throw new ACException(Messages.INVALID_SETTING);
                        }
                    }
                }
                //still invalid time range if no substited values setting is invalid
                throw new ACException(Messages.INVALID_TIME_POINT_RANGE);
            }
        }

        // Read only after all earlier checks have passed.
        if (parser.hasParam(ParameterNames.REDUCE_MAX_MODELS)) {
            settings.setReduceMaxModels(parser.getInt(ParameterNames.REDUCE_MAX_MODELS));
        }
    }

    /**
     * A substituted series is usable only when it has one non-null entry per slot of the combined
     * split, dimension and metric index array.
     */
    private static boolean isValidTimeSeries(List<String> ts, SASettings settings) {
        if ((ts == null) || ts.size() != settings.getDimMetricFieldIndex().length) {
            return false;
        } else {
            for (String s : ts) {
                if (s == null) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Reads start, end and, if asked, furthest time in the form the convertor's interval calls
     * for. For non-standard intervals the integer lists are kept and also encoded into the std
     * fields, so later code reads one long per time. Outside testing, start and end are required
     * unless useDefaultRange is set, and start may not follow end. Furthest time is required when
     * parseFurthestTime is set.
     */
    private static void parseTimeSettings(TimeSettings settings, ParamParser parser, TSDPOutput tsdpOutput, boolean parseFurthestTime, boolean isTesting, boolean useDefaultRange) {
        DateTimeConvertor convertor = tsdpOutput.getDateTimeConvertor();
        settings.setDateTimeConvertor(convertor);
        ConvertorSettings convertorSettings = convertor.getConvertorSettings();
        settings.setStdTime(TimeInterval.isStdDateTime(convertorSettings.getTimeInterval()));
        Long startTime = null;
        Long endTime = null;
        Long furthestTime = null;
        if (settings.isStdTime()) {
            if (parser.hasParam(ParameterNames.STD_START_TIME)) {
                startTime = parser.getLong(ParameterNames.STD_START_TIME);
                settings.setStdStartTime(startTime);
            }
            if (parser.hasParam(ParameterNames.STD_END_TIME)) {
                endTime = parser.getLong(ParameterNames.STD_END_TIME);
                settings.setStdEndTime(endTime);
            }
            if (parseFurthestTime && parser.hasParam(ParameterNames.STD_FURTHEST_TIME)) {
                furthestTime = parser.getLong(ParameterNames.STD_FURTHEST_TIME);
                settings.setStdFurthestTime(furthestTime);
            }
        } else {
            CyclicsEncoder cyclicEncoder = new CyclicsEncoder(convertorSettings.getCyclicRangeList());
            if (parser.hasParam(ParameterNames.NON_STD_START_TIME)) {
                List<Integer> startList = parser.getIntList(ParameterNames.NON_STD_START_TIME);
                settings.setNonStdStartTime(startList);
                // A list of the wrong length, or an encoding that yields a missing value, leaves
                // startTime null, which then fails the required-range check.
                startTime = encodeCyclicTime(ParameterNames.NON_STD_START_TIME, startList, cyclicEncoder, convertorSettings);
                settings.setStdStartTime(startTime);
            }
            if (parser.hasParam(ParameterNames.NON_STD_END_TIME)) {
                List<Integer> endList = parser.getIntList(ParameterNames.NON_STD_END_TIME);
                settings.setNonStdEndTime(endList);
                endTime = encodeCyclicTime(ParameterNames.NON_STD_END_TIME, endList, cyclicEncoder, convertorSettings);
                settings.setStdEndTime(endTime);
            }
            if (parseFurthestTime && parser.hasParam(ParameterNames.NON_STD_FURTHEST_TIME)) {
                List<Integer> endList = parser.getIntList(ParameterNames.NON_STD_FURTHEST_TIME);
                settings.setNonStdFurthestTime(endList);
                furthestTime = encodeCyclicTime(ParameterNames.NON_STD_FURTHEST_TIME, endList, cyclicEncoder, convertorSettings);
                settings.setStdFurthestTime(furthestTime);
            }
        }
        if (!isTesting && !useDefaultRange && (startTime == null || endTime == null)) {
            throw new ACException(Messages.MISSING_TIME_POINT_RANGE);
        }
        // Reached only after both times were checked for null under the same conditions, so this
        // unboxing does not meet a null.
        if (!isTesting && !useDefaultRange && startTime > endTime) {

            throw new ACException(Messages.INVALID_TIME_POINT_RANGE);
        }
        if (!isTesting && parseFurthestTime && furthestTime == null) {
            throw new ACException(Messages.MISSING_FURTHEST_TIME_POINT);
        }
    }

    /**
     * The cast truncates each double toward zero.
     */
    private static List<Integer> toIntList(double[] array) {
        List<Integer> result = new ArrayList<Integer>(array.length);
        for (double element : array) {
            result.add((int) element);
        }
        return result;
    }

    @SuppressWarnings("unused")
    private static double getStructuredRealValue(Parameters parameters, String paramName, String valueName) {
        StructParamValue paramValue = parameters.getValueOf(paramName, StructParamValue.class);
        Parameter param = paramValue.get(valueName);
        Double d = ((RealParamValue) param.getValue()).getValue();
        return d;
    }

    /**
     * Encodes cyclic parts only when the list has exactly remainedCyclics entries; any other
     * length, an empty or null list, or a missing encoded value returns null.
     */
    public static Long encodeCyclicTime(String timeParamName, List<Integer> timeList, CyclicsEncoder cyclicEncoder, ConvertorSettings convertorSettings) {
        Long result = null;
        if (timeList == null || timeList.isEmpty()) {
            return result;
        }
        List<CyclicValidRange> cyclicRangeList = convertorSettings.getCyclicRangeList();
        if (timeList.size() == convertorSettings.getRemainedCyclics()) {
            double[] cyclicValues = null;
            //handle cases when the cyclic count < total cyclic items needed for encoding
            if (timeList.size() < cyclicRangeList.size()) {
                // Parts not supplied are filled with each range's minimum; for example, three
                // ranges, remainedCyclics 2 and input [2, 5] give [2, 5, min of the third range].
                cyclicValues = new double[cyclicRangeList.size()];
                for (int i = 0; i < timeList.size(); i++) {
                    cyclicValues[i] = timeList.get(i);
                }
                for (int i = timeList.size(); i < cyclicValues.length; i++) {
                    cyclicValues[i] = cyclicRangeList.get(i).getMin();
                }
            } else {
                cyclicValues = toDoubleArray(timeList);
            }
            double dVal = cyclicEncoder.encode(cyclicValues);
            if (!MissingValue.isMissing(dVal)) {
                // The encoded double is truncated to a long.
                result = (long) (dVal);
            }
        }
        return result;
    }

    /**
     * Each Integer is unboxed and widened to double, so a null element would throw.
     */
    private static double[] toDoubleArray(List<Integer> intList) {
        double[] result = new double[intList.size()];
        for (int i = 0; i < intList.size(); i++) {
            result[i] = intList.get(i);
        }
        return result;
    }

    @SuppressWarnings("unused")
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
     * An absent isTesting parameter means false; a present one is cast to a boolean value.
     */
    private static boolean isTesting(Parameters parameters) {
        boolean result = false;
        Parameter param = parameters.getParameter(ParameterNames.IS_TESTING);
        if (param != null) {
            result = ((BoolParamValue) param.getValue()).getValue();
        }
        return result;
    }



}
