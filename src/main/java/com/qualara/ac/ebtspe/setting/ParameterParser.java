/*
 * Reads user parameters and copies them into a Setting, checking them against the input metadata
 * in VarList as it goes. parse drives everything: it resolves the four field names to variable
 * indexes, then reads the time-interval and event-value discretisation options, the support and
 * time window, and the pattern-level options. Any rule that fails throws ACException, so a Setting
 * is fully filled only when parse returns. Steps run in a fixed order, because later checks read
 * values that earlier setters stored in the same Setting, such as the discretisation method before
 * the persist checks.
 */
package com.qualara.ac.ebtspe.setting;

import com.qualara.ac.acbase.collections.DoubleArray;
import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.acbase.tuple.IIPair;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.ebtspe.base.MapReduceJob;
import com.qualara.ac.ebtspe.base.Utility;
import com.qualara.ac.ebtspe.i18n.Messages;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ParameterParser {

    private static final Logger log = Logger.getLogger(ParameterParser.class);
    private Setting setting;
    private Parameters parameters;
    private VarList varList;

    public ParameterParser(Setting setting, Parameters parameters, VarList varList) {
        this.setting = setting;
        this.parameters = parameters;
        this.varList = varList;
    }

    /**
     * Reads parameters in order and throws on the first invalid one; a caller should discard the
     * Setting if this throws.
     */
    public void parse() {
        log.trace("+");
        ParamParser parser = ParamParser.getParser(parameters);

        // The job is stored before it is logged on the next line; when the key is absent, the
        // value already held by Setting is logged.
        if (parser.hasParam(ParameterName.INTERNAL_CURRENT_JOB)) {
            setting.setCurrentJob(MapReduceJob.fromString(parser.getString(ParameterName.INTERNAL_CURRENT_JOB)));
        }
        log.info("start_job:" + setting.getCurrentJob().toString());

        // Field indexes go into Setting first, because the per-type state check further down reads
        // the event-type variable index and its category information.
        parseEntityIDField(parser);
        parseEventTypeField(parser);
        parseEventValueField(parser);
        parseEventTimeField(parser);

        if (parser.hasParam(ParameterName.FAILURE_TYPE_LIST)) {
            setting.setFailureTypeList(parser.getStringList(ParameterName.FAILURE_TYPE_LIST));
        }

        // The discretisation method is stored before the persist test below, which depends on it.
        setting.setTimeIntervalDiscretMethod(DiscretMethod.fromString(parser.getString(ParameterName.TIME_INTERVAL_DISCRET_METHOD)));
        setting.setTimeIntervalCutPoints(parseDoubleList(parser, ParameterName.TIME_INTERVAL_CUT_POINTS));
        setting.setTimeIntervalNumberOfInitBins(parser.getInt(ParameterName.TIME_INTERVAL_NUMBER_OF_INIT_BINS));
        setting.setTimeIntervalMinStateNumber(parser.getInt(ParameterName.TIME_INTERVAL_MIN_STATES_NUMBER));
        setting.setTimeIntervalMaxStateNumber(parser.getInt(ParameterName.TIME_INTERVAL_MAX_STATES_NUMBER));
        // Persist needs a consistent bin and state range, for example 50 initial bins with min 1
        // and max 5 passes, while max 60 throws. Any other method needs at least one user cut
        // point, and an absent cut-point list counts as empty.
        if (setting.isTimeIntervalPersist()) {
            setting.setTimeIntervalTransMethod(TransformMethod.fromString(parser.getString(ParameterName.TIME_INTERVAL_TRANSFORMATION)));
            if (setting.getTimeIntervalMaxStateNumber() > setting.getTimeIntervalNumberOfInitBins()) {
                throw new ACException(Messages.TIME_INTERVAL_MAX_STATE_GREATER);
            }
            if (setting.getTimeIntervalMinStateNumber() > setting.getTimeIntervalMaxStateNumber()) {
                throw new ACException(Messages.TIME_INTERVAL_MIN_STATE_GREATER);
            }
        } else {
            if (setting.getTimeIntervalValueCutPoints().length < 1) {
                throw new ACException(Messages.TIME_INTERVAL_CUT_POINT);
            }
        }

        setting.setEventValueDiscretMethod(DiscretMethod.fromString(parser.getString(ParameterName.EVENT_VALUE_DISCRET_METHOD)));
        setting.setEventValueCutPoints(parseDoubleList(parser, ParameterName.EVENT_VALUE_CUT_POINTS));
        setting.setEventValueNumberOfInitBins(parser.getInt(ParameterName.EVENT_VALUE_NUMBER_OF_INIT_BINS));
        setting.setEventValueMinStateNumber(parser.getInt(ParameterName.EVENT_VALUE_MIN_STATES_NUMBER));
        setting.setEventValueMaxStateNumber(parser.getInt(ParameterName.EVENT_VALUE_MAX_STATES_NUMBER));
        if (setting.isEventValuePersist()) {
            if (setting.getEventValueMaxStateNumber() > setting.getEventValueNumberOfInitBins()) {
                throw new ACException(Messages.EVENT_VALUE_MAX_STATE_GREATER);
            }
            if (setting.getEventValueMinStateNumber() > setting.getEventValueMaxStateNumber()) {
                throw new ACException(Messages.EVENT_VALUE_MIN_STATE_GREATER);
            }
            // Lists start empty, so a missing per-type struct still reaches the setter with three
            // matching zero-length lists.
            List<String> evetEventType = new ArrayList<String>();
            List<Integer> evetMinState = new ArrayList<Integer>();
            List<Integer> evetMaxState = new ArrayList<Integer>();
            Parameter param = parameters.getParameter(ParameterName.EVENT_VALUE_NUMBER_OF_STATE_EACH_TYPE);
            if (param != null) {
                StructParamValue paramValue = param.getValueAs(StructParamValue.class);
                evetEventType = getStringListValue(paramValue, ParameterName.EVENT_TYPE);
                evetMinState = getIntStringValue(paramValue, ParameterName.MIN_STATE);
                evetMaxState = getIntStringValue(paramValue, ParameterName.MAX_STATE);
                // Entries line up by position, so three event types with only two minimums throws
                // INVALID_SETTING.
                if ((evetEventType.size() != evetMinState.size()) || (evetMinState.size() != evetMaxState.size())) {
                    throw new ACException(Messages.INVALID_SETTING, ParameterName.EVENT_VALUE_NUMBER_OF_STATE_EACH_TYPE);
                }
            }
            setting.setEventValueNumberOfStateEachType(evetEventType, evetMinState, evetMaxState);
            // Per-type entries are checked against the event-type encoder only when that variable
            // has categories to encode into.
            if (setting.isEventTypeVarHasCats()) {
                checkEventValueNumberOfStateEachType(varList, setting);
            }
        } else if (setting.isEventValueUseUserCutPoints() && (setting.getEventValueCutPoints().length < 1)) {
            throw new ACException(Messages.EVENT_VALUE_CUT_POINT);
        }

        setting.setMinVerticalSupport(parser.getDouble(ParameterName.MIN_VERTICAL_SUPPORT));
        setting.setStartTime(parser.getDouble(ParameterName.START_TIME));
        setting.setEndTime(parser.getDouble(ParameterName.END_TIME));
        // Equal start and end times are also rejected; the declared infinite defaults pass when
        // neither is given.
        if (setting.getStartTime() >= setting.getEndTime()) {
            throw new ACException(Messages.START_TIME_GREATER);
        }

        setting.setPatternLeveMethod(PatternLevelMethod.fromString(parser.getString(ParameterName.PATTERN_LEVEL_METHOD)));
        setting.setMaxPatternLevel(parser.getInt(ParameterName.MAX_PATTERN_LEVEL));

        setting.setExportDiscretData(parser.getBool(ParameterName.EXPORT_DISCRET_DATA));
    }

    /**
     * The entity ID must be categorical; its category count and user-missing flag are stored
     * alongside the index.
     */
    private void parseEntityIDField(ParamParser parser) {
        int idx = parseField(parser, ParameterName.ENTITY_ID_FIELD, varList);
        Variable var = varList.getVar(idx);
        if (!var.isCategorical()) {
            throw new ACException(Messages.ENTITY_ID_NOT_CAT);
        }
        setting.setEntityIDVarIdx(idx, var.getEncoder().getNumOfCategories(), hasUserMissing(var));
    }

    /**
     * The event type must be categorical, for the same reason as the entity ID, and stores the
     * same three values.
     */
    private void parseEventTypeField(ParamParser parser) {
        int idx = parseField(parser, ParameterName.EVENT_TYPE_FIELD, varList);
        Variable var = varList.getVar(idx);
        if (!var.isCategorical()) {
            throw new ACException(Messages.EVENT_TYPE_NOT_CAT);
        }
        setting.setEventTypeVarIdx(idx, var.getEncoder().getNumOfCategories(), hasUserMissing(var));
    }

    /**
     * The event value field is optional. Without it Setting receives index -1, non-categorical, 0
     * categories and no user missing values. With it, both categorical and continuous variables
     * are accepted.
     */
    private void parseEventValueField(ParamParser parser) {
        int idx = -1;
        boolean isCat = false;
        int cats = 0;
        String name = ParameterName.EVENT_VALUE_FIELD;
        boolean hasMissing = false;
        if (parser.hasParam(name)) {
            idx = parseField(parser, name, varList);
            Variable var = varList.getVar(idx);
            isCat = var.isCategorical();
            cats = var.getEncoder().getNumOfCategories();
            hasMissing = hasUserMissing(var);
        }
        setting.setEventValueVarIdx(idx, isCat, cats, hasMissing);
    }

    /**
     * The event time must be a date-time variable; only its index and user-missing flag are
     * stored.
     */
    private void parseEventTimeField(ParamParser parser) {
        int idx = parseField(parser, ParameterName.EVENT_TIME_FIELD, varList);
        Variable var = varList.getVar(idx);
        if (!var.isDateTime()) {
            throw new ACException(Messages.EVENT_TIME_NOT_DATE);
        }
        setting.setEventTimeVarIdx(idx, hasUserMissing(var));
    }

    /**
     * Maps the variable name held under settingName to its position in varList; an unknown name
     * throws with the variable name in the message.
     */
    private int parseField(ParamParser parser, String settingName, VarList varList) {
        String varName = parser.getString(settingName);
        int idx = varList.indexOf(varName);
        if (-1 == idx) {
            throw new ACException(ACMessages.METADATA_VAR_IS_MISSING, varName);
        }
        return idx;
    }

    /**
     * Returns a zero-length array when the key is absent, so callers can test length instead of
     * null.
     */
    private double[] parseDoubleList(ParamParser parser, String name) {
        double[] ret = new double[0];
        if (parser.hasParam(name)) {
            ret = new DoubleArray(parser.getDoubleList(name)).toArray();
        }
        return ret;
    }

    /**
     * Continuous variables always have their encoder checked. Nominal or ordinal ones are checked
     * only when the encoder has at least one category, otherwise the result is false.
     */
    private boolean hasUserMissing(Variable var) {
        boolean ret = false;
        Encoder encoder = var.getEncoder();
        if (var.isContinuous()) {
            ret = hasUserMissing(encoder);
        } else if (encoder.getNumOfCategories() > 0) { //nominal or ordinal, encoder is exist
            ret = hasUserMissing(encoder);
        }
        return ret;
    }

    /**
     * True when the encoder lists any missing interval or any missing value.
     */
    private boolean hasUserMissing(Encoder encoder) {
        return hasContent(encoder.getMissingIntervals()) || hasContent(encoder.getMissingValues());
    }

    /**
     * A null list counts as empty.
     */
    private boolean hasContent(List<?> list) {
        return (list != null) && (list.size() > 0);
    }

    /**
     * Reads one list-of-strings field from the per-type struct. Null entries are dropped, so the
     * result can be shorter than the input and then fail the length check in parse.
     */
    private static List<String> getStringListValue(StructParamValue structParamVal,
            String parameterName) {
        List<String> ss = new ArrayList<String>();
        Parameter param = getStructParameterValue(structParamVal, parameterName);
        if (param != null) {
            ListParamValue listParamVal = (ListParamValue) param.getValue();
            for (ParamValue paramVal : listParamVal) {
                String varName = ((StringParamValue) paramVal).getValue();
                if (varName != null) {
                    ss.add(varName);
                }
            }

            return ss;
        }
        throw new ACException(Messages.MISSING_SETTING, parameterName);
    }

    /**
     * Reads one list-of-integers field from the struct, narrowing each Long with intValue.
     * SupportedParameter limits these entries to 1..10.
     */
    private static List<Integer> getIntStringValue(StructParamValue structParamVal,
            String parameterName) {
        List<Integer> ss = new ArrayList<Integer>();
        Parameter param = getStructParameterValue(structParamVal, parameterName);
        if (param != null) {
            ListParamValue listParamVal = (ListParamValue) param.getValue();
            for (ParamValue paramVal : listParamVal) {
                Long varName = ((IntParamValue) paramVal).getValue();
                if (varName != null) {
                    ss.add(varName.intValue());
                }
            }

            return ss;
        }
        throw new ACException(Messages.MISSING_SETTING, parameterName);
    }

    /**
     * Throws MISSING_SETTING when the struct lacks the field, so both list readers get a non-null
     * Parameter.
     */
    private static Parameter getStructParameterValue(StructParamValue structParamVal,
            String parameterName) {
        Parameter param = structParamVal.get(parameterName);
        if (param == null) {
            throw new ACException(Messages.MISSING_SETTING, parameterName);
        }
        return param;
    }

    /**
     * Turns the per-type lists stored by parse into a map from encoded event-type category to its
     * (min, max) state pair. Each type string is encoded through the event-type variable. An
     * unencodable value only triggers a warning and is skipped, while a repeated code, a max above
     * the event-value initial bins, or min above max throws. For example, with 50 initial bins,
     * types ["A","B"], mins [1,2] and maxes [3,60], "A" maps to (1,3) and "B" throws.
     */
    public static void checkEventValueNumberOfStateEachType(VarList varList, Setting setting) {
        ACMessageService msg = setting.getMessageService();
        List<String> evetEventType = setting.getEvetEventType();
        List<Integer> evetMinState = setting.getEvetMinState();
        List<Integer> evetMaxState = setting.getEvetMaxState();
        int n = evetMinState.size();
        Map<Integer, IIPair> eventValueNumberOfStateEachType = new HashMap<Integer, IIPair>(n);
        Variable eventTypeVar = varList.getVar(setting.getEventTypeVarIdx());
        for (int i = 0; i < n; ++i) {
            String eventTypeValue = evetEventType.get(i);
            double dv = eventTypeVar.getEncoder().encodeConst(eventTypeVar.toDataVal(eventTypeValue));
            if (!MissingValue.isMissing(dv)) {
                // Duplicates are detected after encoding, so two strings that encode to the same
                // category also collide.
                if (eventValueNumberOfStateEachType.containsKey((int) dv)) {
                    throw new ACException(Messages.DUPLICATE_EVENT_TYPE_VALUE, eventTypeValue);
                }
                int min = evetMinState.get(i);
                int max = evetMaxState.get(i);
                if (max > setting.getEventValueNumberOfInitBins()) {
                    throw new ACException(Messages.EVENT_VALUE_EACH_TYPE_MAX_STATE_GREATER, eventTypeValue);
                }
                if (min > max) {
                    throw new ACException(Messages.EVENT_VALUE_EACH_TYPE_MIN_STATE_GREATER, eventTypeValue);
                }
                eventValueNumberOfStateEachType.put((int) dv, new IIPair(min, max));
            } else {
                Utility.sendWarningMessage(msg, Messages.INVALID_EVENT_TYPE_VALUE, eventTypeValue);
            }
        }
        setting.setEventValueNumberOfStateEachType(eventValueNumberOfStateEachType);
    }
}
