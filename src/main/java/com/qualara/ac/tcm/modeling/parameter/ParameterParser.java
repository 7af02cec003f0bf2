/*
 * Reads the analysis settings and the header of a formatted time-series input container, checks
 * them against the variable list, and stores the results in a Settings object for a
 * model-selection job. parse is the entry point. It resolves the metric, dimension and value
 * columns and turns each target/predictor specification into ComplexField entries. It then derives
 * the maximum lag and the maximum predictor count from the number of time points, and picks either
 * this job's slice of targets or the parallel mode. The private helpers turn parameter values and
 * name lists into FieldID keys, and the public static getFieldID methods build the same kind of
 * key from a series record. parse must run before the instance helpers, because it sets
 * fieldNameEncoded, which parseFieldID reads.
 */
package com.qualara.ac.tcm.modeling.parameter;

import com.qualara.ac.acbase.IntArray;
import com.qualara.ac.acbase.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.SeriesID;
import com.qualara.ac.actimeseries.meta.SeriesRecord;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tcm.ParallelMode;
import com.qualara.ac.tcm.Utility;
import com.qualara.ac.tcm.i18n.Messages;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParamValue;
import com.qualara.datarecord.DataVal;
import com.qualara.math.MissingValue;
import com.qualara.utilities.i18n.LocMsgId;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Parse parameters and input data.
 *
 */
public class ParameterParser {

    /** Copyright string. */
    public String copyright() {
        return "Copyright Sample Company 2011";
    }

    /** Log. */
    private static final Logger log = Logger.getLogger(ParameterParser.class);

    /** Whether the variable names are encoded (in metadata input). */
    private boolean fieldNameEncoded = false;

    /**
     * Parse parameters.
     *
     * @param settings
     * @param parameters
     * @param varList
     */
    public void parse(//Input
            final Settings settings, final Parameters parameters,
            final VarList varList,
            final InputStream inputContainerStream) {
        // Any invalid setting throws ACException, which can leave settings partly filled. The
        // steps run in order because later ones read values set by earlier ones, such as
        // numberOfTimePoints feeding the lag and predictor limits.
        log.trace("+");
        ParamParser parser = ParamParser.getParser(parameters);
        settings.setModelsPerJob(parser.getInt("modelsPerJob"));
        if (!settings.isTaskParallelMapper()) {
            // The job ID is read only outside the task-parallel mapper role.
            settings.setJobID(parser.getInt("_ISP_jobID_ISS_"));
            log.trace("jobID:" + settings.getJobID());
        }
        fieldNameEncoded = parser.getBool("_ISP_fieldNameEncoded_ISS_");
        log.trace("fieldNameEncoded:" + this.fieldNameEncoded);
        ACMessageService msg = settings.getMessageService();
        // Workers and task-parallel mappers get a null service, and sendWarningMessage ignores a
        // null service, so target and field-name warnings come only from the other runs.
        if (settings.isWorker() || settings.isTaskParallelMapper()) {
            msg = null;
        }

        // Checked before anything else is read from the container, since the series count, period
        // and column names all come from its header.
        if (inputContainerStream == null) {
            throw new ACException(Messages.INVALID_INPUT_CONTAINER);
        }
        TSDPOutput tsdpOutputParser = new TSDPOutput(inputContainerStream,
                false);
        boolean dataEncodeFlag = tsdpOutputParser.getEncodeFlag();
        int numberOfVars = tsdpOutputParser.getNumberOfSeries();
        int period = tsdpOutputParser.getPeriod();
        String valueFieldName = tsdpOutputParser.getValueField();
        String metricFieldName = tsdpOutputParser.getMetricField();
        List<String> dimensionFieldNameList = tsdpOutputParser.getDimFields();
        settings.setDataEncoded(dataEncodeFlag);

        // At least one series is required before any column lookup is tried.
        if (numberOfVars < 1) {
            throw new ACException(Messages.INVALID_NUMBER_OF_TIME_SERIES);
        }
        settings.setNumberOfTimeSeries(numberOfVars);

        // step 1: get index of metric field
        int metricIndex = Utility.getVarIndex(varList, metricFieldName);
        // -1 means the metric name is not in varList; the variable list and the name are logged at
        // debug level before failing.
        if (metricIndex == -1) {
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug(varList.toString());
            }
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("metricField:" + metricFieldName);
            }
            throw new ACException(Messages.INVALID_METRIC_FIELD_SETTING);
        }

        // step 2: get indices of dimension fields
        List<Integer> dimensionIndex = new ArrayList<Integer>();
        // A null dimension list leaves an empty index list, which passes the three checks below.
        if (dimensionFieldNameList != null) {
            dimensionIndex = Utility.getVarIndex(varList, dimensionFieldNameList);
        }
        // Rejects two dimension names that resolve to the same column; two unknown names both give
        // -1, so that case also fails here with the same message.
        if (hasDuplicate(dimensionIndex)) {
            throw new ACException(Messages.INVALID_DIM_FIELD_LIST_SETTING);
        }
        for (int i : dimensionIndex) {
            if (i == -1) {
                throw new ACException(Messages.INVALID_DIM_FIELD_LIST_SETTING);
            }
        }
        // The metric column may not also be listed as a dimension.
        if (dimensionIndex.contains(metricIndex)) {
            throw new ACException(Messages.INVALID_METRIC_FIELD_SETTING);
        }

        // step 3: set values/metric/dimension field indices
        settings.setDimensionMetricFieldIndex(dimensionIndex, metricIndex);
        int valueFieldIndex = Utility.getVarIndex(varList, valueFieldName);
        if (valueFieldIndex == -1) {
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug(varList.toString());
            }
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("valueFieldName:" + valueFieldName);
            }
            throw new ACException(Messages.INVALID_VALUE_FIELD_SETTING);
        }
        settings.setValuesFieldIndex(valueFieldIndex);
        // Read back from settings after both kinds of index are stored, and passed to every
        // field-ID parse below, so each name list is matched against these columns by position.
        int[] dimMetricFieldIndex = settings.getDimensionMetricFieldIndex();

        // step 4: parse targets and predictors settings
        List<ComplexField> allFieldSettings = new ArrayList<ComplexField>();
        Set<FieldID> allTargets = new HashSet<FieldID>();
        Parameter fieldSettingParam = parameters
                .getParameter("targetPredictorList");
        // A parameter that is absent, has a null value or holds an ExpectParamValue placeholder
        // counts as missing.
        if (isMissingParameter(fieldSettingParam)) {
            throw new ACException(Messages.MISSING_SETTING, "targetPredictorList");
        }
        Set<FieldID> duplicatedTarget = new HashSet<FieldID>();
        ListParamValue fieldSettingParamValue = (ListParamValue) fieldSettingParam
                .getValue();
        // Each item is a struct holding up to five name lists, and an absent list parses as empty.
        // Only the target and included-predictor lists expand wildcards, and the included
        // predictors stop at 20 IDs.
        for (ParamValue item : fieldSettingParamValue) {
            StructParamValue paramValue = (StructParamValue) item;
            List<FieldID> targetList = parseFieldIDList(paramValue,
                    "targetList", varList, dimMetricFieldIndex, true,
                    msg);
            List<FieldID> targetExcludeList = parseFieldIDList(paramValue,
                    "targetExcludeList", varList, dimMetricFieldIndex,
                    false, msg);
            List<FieldID> predictorIncludeList = parseFieldIDList(paramValue,
                    "predictorIncludeList", varList,
                    dimMetricFieldIndex, true, msg, 20);
            List<FieldID> predictorCandidateList = parseFieldIDList(paramValue,
                    "predictorCandidateList", varList,
                    dimMetricFieldIndex, false, msg);
            List<FieldID> predictorExcludeList = parseFieldIDList(paramValue,
                    "predictorExcludeList", varList,
                    dimMetricFieldIndex, false, msg);

            // The first item that names a target wins; a later repeat is skipped with one warning
            // per target, tracked in duplicatedTarget. Example: if item 1 gives targets A, B and
            // item 2 gives B, C, then B keeps item 1's predictors and one warning is sent for B.
            for (FieldID target : targetList) {
                if (targetExcludeList.contains(target)) {
                    continue;
                }
                if (!allTargets.contains(target)
                        && !duplicatedTarget.contains(target)) {
                    // The include and exclude lists are copied per target, so no two targets share
                    // those list objects; the candidate list is passed as the same object to every
                    // target of the item.
                    ComplexField cf = new ComplexField(target,
                            cloneFieldList(predictorIncludeList),
                            predictorCandidateList,
                            cloneFieldList(predictorExcludeList));
                    allFieldSettings.add(cf);
                    allTargets.add(target);
                } else if (!duplicatedTarget.contains(target)) {
                    sendWarningMessage(msg, Messages.TARGET_DUPLICATE,
                            Utility.getDimMetricFieldValue(varList, target,
                                    dimMetricFieldIndex));
                    duplicatedTarget.add(target);
                }
            }
        }

        // step 5: get metadata
        int numberOfTimePoints = Utility.getListVariableElementCount(varList,
                valueFieldIndex);
        // Count of elements in the value column's list variable; at least 2 time points are
        // needed.
        if (numberOfTimePoints < 2) {
            throw new ACException(Messages.NO_ENOUGH_TIME_POINTS);
        }
        settings.setNumberOfTimePoints(numberOfTimePoints);

        int maxLag = 0;

        // get max lag
        StructParamValue paramLag = getStructParameterValue(parameters,
                "maxLag");
        // The source string picks one of three rules for maxLag, and every result is then checked
        // against maxMaxLag.
        LagValueSource lagSource = LagValueSource.fromString(getStringValue(paramLag,
                "source", "maxLag"));

        // Upper bound for any lag: 20, or half the time points if smaller; for example 30 points
        // give 15.
        int maxMaxLag = Math.min(20, numberOfTimePoints / 2);

        if (lagSource.equals(LagValueSource.USE_DEFAULT)) {

            // Example: 8 time points give min(5, 4) = 4.
            maxLag = Math.min(5, numberOfTimePoints / 2);

        } else if (lagSource.equals(LagValueSource.INPUT_CONTAINER)) {

            // Use the period and check to be sure value of period is OK
            maxLag = Math.min(period + 2, maxMaxLag);
            // The period is used only when it is above 1 and the data covers it at least four
            // times. Period 12 with 60 points gives 12, and with 40 points gives 5. The fixed 5
            // still meets the range check below, so with 8 points (bound 4) it fails.
            if (period > 1 && numberOfTimePoints >= 4 * period) {
                // Sufficient data to use the time-series period as maxLag
                maxLag = Math.min(period, 20);
            } else {
                // Else use default
                maxLag = 5;
            }

        } else {

            // Value specified by the user
            maxLag = getIntValue(paramLag, "value", "maxLag");
        }

        // Check values
        if (maxLag < 1 || maxLag > maxMaxLag) {
            throw new ACException(Messages.INVALID_MAX_LAG);
        }

        settings.setMaxLag(maxLag, lagSource.toString());

        // step 6: get max number of predictor
        int maxNumberOfPredictor = 0;
        StructParamValue paramK = getStructParameterValue(parameters,
                "maxNumberOfPredictor");
        boolean useDefaultK = getBoolValue(paramK, "useDefault",
                "maxNumberOfPredictor");
        if (useDefaultK) {
            // The default allows up to 5 predictors, or fewer if there are fewer series.
            maxNumberOfPredictor = Math.min(5, numberOfVars);
        } else {
            maxNumberOfPredictor = getIntValue(paramK, "value",
                    "maxNumberOfPredictor");
            // A user value above min(20, series count) is lowered silently rather than rejected.
            int maxK = Math.min(20, numberOfVars);
            if (maxNumberOfPredictor > maxK) {
                maxNumberOfPredictor = maxK;
            }
        }

        // check max number of predictor
        // mK is the max number of predictors regarding to the data size.
        int mK = (int) (Math.ceil((numberOfTimePoints - maxLag - 1.0)
                / maxLag)) - 1;
        // mK is ceil((points - lag - 1) / lag) - 1. For example, 24 points with lag 5 give ceil(18
        // / 5) - 1 = 3, so at most 3 predictors. A result below 1 means too few points for this
        // lag.
        if (mK < 1) {
            throw new ACException(Messages.NO_ENOUGH_TIME_POINTS);
        }
        // The stored count is the smaller of the requested or default value and the data-size
        // bound mK.
        maxNumberOfPredictor = Math.min(maxNumberOfPredictor, mK);
        settings.setMaxNumberOfPredictor(maxNumberOfPredictor, useDefaultK);

        // step 7: get field settings from parameter list
        log.trace("numberOfFieldSettingsInParameter:"
                + allFieldSettings.size());

        // The list is empty when every target was excluded, repeated or failed to parse.
        if (allFieldSettings.size() == 0) {
            throw new ACException(Messages.NO_VALID_FIELD);
        }
        // step 8.1: if number of all pre-selected predictors more max
        // number of predictors, cut it to it.
        for (ComplexField cf : allFieldSettings) {
            // Removing at index maxNumberOfPredictor repeatedly drops the tail. With 7 entries and
            // a cap of 5, two removals at index 5 leave the first 5 in their original order.
            List<FieldID> preselectedList = cf.getPreselectedPredictorList();
            int s = preselectedList.size();
            if (s > maxNumberOfPredictor) {
                for (int i = 0; i < s - maxNumberOfPredictor; i++) {
                    preselectedList.remove(maxNumberOfPredictor);
                }
            }
        }

        // step 8.2: get global target list
        settings.setGlobalTargetList(allTargets);

        // Workers and mappers keep only their own slice of the targets, in the order built above;
        // other runs keep all targets and then choose a parallel mode.
        if (settings.isTaskParallelMapper() || settings.isWorker()) {
            // step 9.1: get task private field list for local
            // time series for model selection job
            int first = settings.getFirstTarget();
            // Entries at positions first through last - 1 are taken. For example, first 10 with 5
            // models per job takes positions 10 to 14, and a first at or past the end of the list
            // gives an empty list.
            int last = first + settings.getModelsPerJob();
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("firstTarget:" + first);
            }
            List<ComplexField> cf = new ArrayList<ComplexField>();
            int i = 0;
            for (ComplexField f : allFieldSettings) {
                if (i >= first) {
                    cf.add(f);
                }
                i++;
                if (i >= last) {
                    break;
                }
            }
            settings.setFieldList(cf);
        } else {
            // step 9.2: get field list of all time series for regular
            // model selection job
            settings.setFieldList(allFieldSettings);

            // step 10: determine what type of parallelism to use
            ParallelMode parallelMode = ParallelMode.fromString(parser
                    .getString("parallelMode"));
            boolean useTaskParallel = false;

            // An explicit task or data mode wins; any other mode falls back to the size estimate
            // below.
            if (parallelMode.equals(ParallelMode.TASK_PARALLEL)) {
                // Set parallel type to task parallel
                useTaskParallel = true;
            } else if (parallelMode.equals(ParallelMode.DATA_PARALLEL)) {
                // Set parallel type to data parallel
                useTaskParallel = false;
            } else {
                // Set parallel type based on data size
                long sizeMb = (long) numberOfTimePoints * numberOfVars * 8 / (1024
                        * 1024);
                // sizeMb assumes 8 bytes per value and widens to long before multiplying, which
                // keeps large products from overflowing int. For example, 1000 points times 10000
                // series give about 76 MB, which selects data parallel; anything under 64 MB
                // selects task parallel.
                if (sizeMb < 64) {
                    useTaskParallel = true;
                } else {
                    useTaskParallel = false;
                }
            }

            settings.setParallelType(useTaskParallel);
            log.trace("isTaskParallel:" + settings.isUseTaskParallel());
        }

        log.trace("numberOfFieldSettings:" + settings.getFieldList().size());
        // These numeric and flag settings are copied from the parameters with no range checks in
        // this method.
        settings.setEpsilon(parser.getDouble("epsilon"));
        settings.setEpsilon2(parser.getDouble("epsilon2"));
        settings.setConfidenceLevel(parser.getDouble("confidenceLevel"));
        settings.setExportCovarianceMatrix(parser
                .getBool("exportCovarianceMatrix"));
        settings.setJobType(JobType.fromString(parser.getString("_ISP_jobType_ISS_")));
    }

    /**
     * Read a list of list string value from a parameter.
     *
     * @param param
     * @return
     */
    private static List<List<String>> getListListStringValue(ParamValue param) {
        // A null value gives an empty list; each item must itself be a list of strings, one per
        // dimension/metric column.
        List<List<String>> result = new ArrayList<List<String>>();
        if (param != null) {
            ListParamValue listParamVal = (ListParamValue) param;
            for (ParamValue paramVal : listParamVal) {
                List<String> ss = getListStringValue(paramVal);
                result.add(ss);
            }
        }
        return result;
    }

    /**
     * Read a list of string value from a parameter.
     *
     * @param param
     * @return
     */
    private static List<String> getListStringValue(final ParamValue param) {
        List<String> ss = new ArrayList<String>();
        if (param != null) {
            ListParamValue listParamVal = (ListParamValue) param;
            for (ParamValue paramVal : listParamVal) {
                // Null strings are dropped, so an inner list can end up shorter than the column
                // count and then fail the length check in parseFieldID.
                String varName = ((StringParamValue) paramVal).getValue();
                if (varName != null) {
                    ss.add(varName);
                }
            }
        }
        return ss;
    }

    /**
     * Get a bool value from a parameter.
     *
     * @param structParamVal
     * @param parameterName
     * @param parentName
     * @return
     */
    private static boolean getBoolValue(final StructParamValue structParamVal,
            final String parameterName, final String parentName) {
        // A missing child setting fails with a parent:child name; getIntValue builds the same form
        // through connetParamName.
        Parameter param = structParamVal.get(parameterName);
        if (param == null) {
            throw new ACException(Messages.MISSING_SETTING,
                    parentName + ":" + parameterName);
        }
        BoolParamValue paramVal = param
                .getValueAs(BoolParamValue.class);
        return paramVal.getValue();
    }

    /**
     * Get a string value from a parameter.
     *
     * @param structParamVal
     * @param parameterName
     * @param parentName
     * @return
     */
    private static String getStringValue(final StructParamValue structParamVal,
            final String parameterName, final String parentName) {
        Parameter param = structParamVal.get(parameterName);
        if (param == null) {
            throw new ACException(Messages.MISSING_SETTING,
                    parentName + ":" + parameterName);
        }
        StringParamValue paramVal = param
                .getValueAs(StringParamValue.class);
        return paramVal.getValue();
    }

    /**
     * Get an integer value from a parameter.
     *
     * @param structParamVal
     * @param parameterName
     * @param parentName
     * @return
     */
    private static int getIntValue(final StructParamValue structParamVal,
            final String parameterName, final String parentName) {
        Parameter param = structParamVal.get(parameterName);
        if (param == null) {
            throw new ACException(Messages.MISSING_SETTING,
                        connetParamName(parentName, parameterName));
        }
        IntParamValue paramVal = param
                .getValueAs(IntParamValue.class);
        return paramVal.getValue().intValue();
    }

    /**
     * Get a structure parameter value
     *
     * @param parameters
     * @param parameterName
     * @return
     */
    private static StructParamValue getStructParameterValue(
            final Parameters parameters, final String parameterName) {
        // Here only a null lookup counts as missing; parse uses isMissingParameter for the
        // stricter check on targetPredictorList.
        Parameter param = parameters.getParameter(parameterName);
        if (param == null) {
            throw new ACException(Messages.MISSING_SETTING, parameterName);
        }
        StructParamValue paramValue = param
                .getValueAs(StructParamValue.class);
        return paramValue;
    }

    /**
     * Check duplicate
     *
     * @param list
     * @return
     */
    private static <T> boolean hasDuplicate(final List<T> list) {
        // Compares the set size with the list size, so any repeated element, including repeated -1
        // entries, returns true.
        Set<T> set = new HashSet<T>(list);
        if (set.size() != list.size()) {
            return true;
        }
        return false;
    }

    /**
     * Create the key of parameter name
     *
     * @param parentName
     * @param childName
     * @return
     */
    private static String connetParamName(final String parentName,
            final String childName) {
        return parentName + ":" + childName;
    }

    /**
     * Deep clone a list of field ID
     *
     * @param predictorList
     * @return
     */
    private static List<FieldID> cloneFieldList(
            final List<FieldID> predictorList) {
        // Builds each entry with the FieldID(FieldID) constructor, so the caller gets a new list
        // holding new FieldID objects.
        List<FieldID> clonedList = new ArrayList<FieldID>(predictorList.size());
        for (FieldID f : predictorList) {
            clonedList.add(new FieldID(f));
        }
        return clonedList;
    }

    /**
     * Convert the dimMetricValue to the feldID using the VarList for getting
     * collection id.
     *
     * @param varList
     * @param dimMetricValue
     * @param dimMetricFieldIndex
     * @return
     */
    public static FieldID getFieldID2(final VarList varList,
            final List<DataVal> dimMetricValue,
            final int[] dimMetricFieldIndex) {
        // Returns null when the value count does not match the column count, or when any value has
        // no code in its column's encoder.
        if (dimMetricFieldIndex.length != dimMetricValue.size()) {
            return null;
        }
        int[] ids = new int[dimMetricFieldIndex.length];
        for (int i = 0; i < dimMetricFieldIndex.length; i++) {
            Encoder encoder = varList.getVar(dimMetricFieldIndex[i])
                    .getEncoder();
            double t = encoder.encodeConst(dimMetricValue.get(i));
            if (MissingValue.isMissing(t)) {
                return null;
            }
            // The encoded double is truncated to an int code.
            ids[i] = (int) t;
        }
        return new FieldID(ids);
    }

    /**
     * Convert the dimMetricValue to the feldID Assume the dimMetricValue are
     * encoded number strings.
     *
     * @param varList
     * @param dimMetricValue
     * @param dimMetricFieldIndex
     * @return
     */
    private static FieldID getFieldID3(final VarList varList,
            final List<DataVal> dimMetricValue,
            final int[] dimMetricFieldIndex) {
        if (dimMetricFieldIndex.length != dimMetricValue.size()) {
            return null;
        }
        int[] ids = new int[dimMetricFieldIndex.length];
        for (int i = 0; i < dimMetricFieldIndex.length; i++) {
            // Each value's text is parsed as a double and truncated, with no encoder involved;
            // non-numeric text makes parseDouble throw NumberFormatException.
            ids[i] = (int) Double
                    .parseDouble(VarListHelper.getDataVal(dimMetricValue.get(i)));
        }
        return new FieldID(ids);
    }

    /**
     * Get FieldID from SeriesRecord
     *
     * @param varList
     * @param record
     * @param isEncoded
     * @param dimMetricFieldIndex
     * @return
     */
    public static FieldID getFieldID(final VarList varList,
            final SeriesRecord record, final boolean isEncoded,
            final int[] dimMetricFieldIndex) {
        FieldID fieldID = null;
        SeriesID sid = record.getSeriesID();
        // isEncoded chooses between reading codes straight from the values and encoding them
        // through varList; both paths return null on a count mismatch.
        if (isEncoded) {
            fieldID = getFieldID3(varList, sid.asList(), dimMetricFieldIndex);
        } else {
            fieldID = getFieldID2(varList, sid.asList(), dimMetricFieldIndex);
        }
        return fieldID;
    }

    /**
     * Send warning message.
     *
     * @param messageService
     * @param msgId
     * @param params
     */
    public static void sendWarningMessage(
            final ACMessageService messageService,
            final LocMsgId msgId, final Object... params) {
        // With a null service nothing is sent and nothing is logged.
        if (messageService != null) {
            messageService.sendWarningMessage(msgId, params);
            if (log.isEnabledFor(Level.WARN)) {
                log.warn("warning:" + msgId + ":"
                        + java.util.Arrays.toString(params));
            }
        }
    }

    /**
     * Overload parseFieldIDList without maxNumberOfFields.
     *
     * @param structParamVal
     * @param parameterName
     * @param varList
     * @param dimMetricField
     * @param expandWildcard
     * @param msg
     * @return
     */
    private List<FieldID> parseFieldIDList(
            final StructParamValue structParamVal,
            final String parameterName, final VarList varList,
            final int[] dimMetricField, final boolean expandWildcard,
            final ACMessageService msg) {
        // Integer.MAX_VALUE acts as no cap, since the list cannot reach that size.
        return parseFieldIDList(structParamVal, parameterName, varList, dimMetricField,
                expandWildcard, msg, Integer.MAX_VALUE);
    }

    /**
     * Parse field ID list from the StructParamValue with specified parameter
     * name.
     *
     * @param structParamVal
     * @param parameterName
     * @param varList
     * @param dimMetricField
     * @param expandWildcard
     * @param msg
     * @param maxNumberOfFields
     * @return
     */
    private List<FieldID> parseFieldIDList(
            final StructParamValue structParamVal,
            final String parameterName, final VarList varList,
            final int[] dimMetricField, final boolean expandWildcard,
            final ACMessageService msg, final int maxNumberOfFields) {
        List<FieldID> fieldList = new ArrayList<FieldID>();
        // A null struct or an absent child list gives an empty list, not an error.
        if (structParamVal == null) {
            return fieldList;
        }
        Parameter param = structParamVal.get(parameterName);
        if (param == null) {
            return fieldList;
        }
        List<List<String>> stringFieldList = getListListStringValue(param
                .getValue());
        for (List<String> stringField : stringFieldList) {
            FieldID f = parseFieldID(varList, stringField, dimMetricField, msg);
            // Entries that fail to parse are skipped; parseFieldID has already sent the warning.
            if (f == null) {
                continue;
            } else if (expandWildcard && f.hasWildcard()) {
                // Expansion asks only for the room left; with a cap of 20 and 18 IDs already kept,
                // at most 2 more are requested.
                List<FieldID> r = Utility.expandWildcardFieldID(varList, f,
                        dimMetricField, maxNumberOfFields - fieldList.size());
                for (FieldID field : r) {
                    // IDs already in the list are skipped, and the method returns as soon as the
                    // cap is reached.
                    if (!fieldList.contains(field)) {
                        fieldList.add(field);
                        if (fieldList.size() >= maxNumberOfFields) {
                            return fieldList;
                        }
                    }
                }
                continue;
            } else if (!fieldList.contains(f)) {
                // Without expansion, a wildcard ID is kept as a single entry like any other.
                fieldList.add(f);
                if (fieldList.size() >= maxNumberOfFields) {
                    return fieldList;
                }
            }
        }
        return fieldList;
    }

    /**
     * Parse a fieldID from the a list **string** values in formatted time
     * series. The value may be non-encoded string or encode value, which depend
     * on the global setting:fieldNameEncoded.
     *
     * @param varList
     * @param dimMetricValue
     * @param dimMetricFieldIndex
     * @param msg
     * @return
     */
    private FieldID parseFieldID(final VarList varList,
            final List<String> dimMetricValue,
            final int[] dimMetricFieldIndex, final ACMessageService msg) {
        // Each name list needs one entry per dimension/metric column, in the same order as
        // dimMetricFieldIndex.
        if (dimMetricFieldIndex.length != dimMetricValue.size()) {
            sendWarningMessage(msg, Messages.INVALID_FIELD_NAME,
                    Utility.dimMetricValueToString(dimMetricValue));
            return null;
        }
        FieldID fieldID = null;
        IntArray ids = new IntArray(dimMetricValue.size());
        int i;
        if (fieldNameEncoded) {
            for (String s : dimMetricValue) {
                // Encoded names are read as integers; non-numeric text makes Integer.parseInt
                // throw NumberFormatException.
                ids.add(Integer.parseInt(s));
            }
        } else {
            for (i = 0; i < dimMetricFieldIndex.length; i++) {
                String s = dimMetricValue.get(i);
                // An empty string skips encoding and is stored as -1.
                double t = -1;
                if (s.length() > 0) {
                    Variable var = varList.getVar(dimMetricFieldIndex[i]);
                    Encoder encoder = var.getEncoder();
                    // The text is first converted to a DataVal of the column's storage type and
                    // then to its numeric code; a missing code rejects the whole name list.
                    t = encoder.encodeConst(VarListHelper.toDataVal(s, var.getStorage()));
                    if (MissingValue.isMissing(t)) {
                        sendWarningMessage(msg, Messages.INVALID_FIELD_NAME,
                                Utility.dimMetricValueToString(dimMetricValue));
                        return null;
                    }
                }
                ids.add((int) t);
            }
        }
        fieldID = new FieldID(ids.toArray());
        return fieldID;
    }

    /**
     * Returns true if parameter not found or the value is null or if value is
     * ExpectParamValue
     *
     * @param p
     * @return
     */
    private static boolean isMissingParameter(final Parameter p) {
        boolean ret = false;
        if (p == null) {
            ret = true;
        } else {
            ParamValue pv = p.getValue();
            // An ExpectParamValue placeholder counts as missing, just like a null value.
            if (pv == null || pv instanceof ExpectParamValue) {
                ret = true;
            }
        }
        return ret;
    }

}
