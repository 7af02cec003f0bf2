/*
 * Reads the analysis parameters, checks them against the variable list, and fills a DPSettings
 * object; any bad value ends parsing with an ACException. parse runs the steps in a fixed order:
 * component and algorithm type first, then the time fields, then the status field and status
 * definitions, then binning and missing-value treatments, then group, strata, truncation, subject,
 * interval and predictor fields, then integer limits, and last the cross-field checks. Each field
 * step records the chosen variable name and its role in the settings' fields index map. Later
 * steps read that map to reject a variable used in two roles, so reordering the calls changes
 * which conflicts are caught. When varList is null, every variable-based step and the final
 * cross-check are skipped, and only the plain settings are parsed.
 */
package com.qualara.ac.aclifetime.dp.settings;

import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.aclifetime.dp.base.DPUtils;
import com.qualara.ac.aclifetime.dp.binning.PointsBinning;
import com.qualara.ac.aclifetime.dp.binning.RangeBinning;
import com.qualara.ac.aclifetime.dp.enums.AlgorithmType;
import com.qualara.ac.aclifetime.dp.enums.ComponentType;
import com.qualara.ac.aclifetime.dp.enums.IntervalTreatment;
import com.qualara.ac.aclifetime.dp.enums.MissingTreatment;
import com.qualara.ac.aclifetime.dp.enums.StatusTreatment;
import com.qualara.ac.aclifetime.dp.enums.StatusType;
import com.qualara.ac.aclifetime.dp.status.DefinedRange;
import com.qualara.ac.aclifetime.dp.status.EmptyStatus;
import com.qualara.ac.aclifetime.dp.status.RangeComparer;
import com.qualara.ac.aclifetime.dp.status.StatusParser;
import com.qualara.ac.aclifetime.i18n.DPMessages;
import com.qualara.ac.acmetadata.MeasureLevel;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.datarecord.DataVal;
import com.qualara.utilities.i18n.LocMsgId;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A public class to read and verify the setting for Data Prepare
 */
public class DPSettingParser {

    /**
     * @param settings DPSettings object
     * @param param Parameters
     * @param varList Variable list
     */
    public static void parse(DPSettings settings, Parameters param, VarList varList) {
        // One parser wraps the parameters and is shared by every step that reads a value by name.
        ParamParser pp = ParamParser.getParser(param);
        // The component type is read first because the algorithm step below and
        // verifyPredictorFields both branch on it. If componentType is absent, settings keeps the
        // component type it already holds.
        verifyComponentType(pp, settings);

        // The algorithm is read only for NPDF. Otherwise the algorithm type stays as it is in
        // settings, and verifyBinning depends on that value.
        if (settings.getComponentType() == ComponentType.NPDF)
            verifyAlgorithmType(pp, settings);

        // first get all fields
        if (varList != null) {
            // beginField is mandatory: verifyBeginField throws when it is absent, so every call
            // with a non-null varList must supply it.
            verifyBeginField(pp, settings, varList);
            verifyEndField(pp, settings, varList);
            verifyFrequencyField(pp, settings, varList);
        }

        // status field and defined status has to be parsed after getting other
        // fields
        if (varList != null) {
            // The status steps run in this order: field index, then default type, then defined
            // statuses. StatusParser receives settings that already hold the time and frequency
            // field indexes.
            verifyStatusField(pp, settings, varList);
            verifyDefaultStatus(pp, settings);
            verifyDefinedStatus(param, settings, varList);
        }
        // These steps need no variable list, so they run even when varList is null.
        verifyStatusTreatment(pp, settings);
        // Binning depends on the algorithm type set above; it is skipped unless that type is
        // LIFETABLE.
        verifyBinning(pp, param, settings);
        verifyGroupMissingTreatment(pp, settings);
        verifyStrataMissingTreatment(pp, settings);

        if (varList != null) {
            // These fields are registered in the fields map before the predictors are read, so
            // verifyPredictorFields rejects any of them reused as a predictor. The status field is
            // not yet in the map at this point.
            verifyGroupFields(pp, settings, varList);
            verifyStrataFields(pp, settings, varList);
            verifyTruncationField(pp, settings, varList);
            verifySubjectField(pp, settings, varList);
            verifyIntervalTreatment(pp, settings, varList);
            verifyIntervalField(pp, settings, varList);

            verifyPredictorFields(pp, settings, varList);
        }

        // Each limit is read only when its parameter is present, parsed as an integer through
        // DPUtils, and otherwise left at the settings' current value.
        verifyNumCutpoints(pp, param, settings);
        verifyMaxNumObservedTimes(pp, param, settings);
        verifyMaxNumFailureTimes(pp, param, settings);
        verifyMaxNumDistictInterval(pp, param, settings);
        verifyMaxNumTurnbullInterval(pp, param, settings);
        verifyMaxRecurrentTimePoints(pp, param, settings);

        // This runs last because it compares indexes set by all earlier steps, and it is the step
        // that adds the status field to the fields map.
        if (varList != null)
            verifyAllSettings(settings, varList); // CHECK LAST ONE FOR DUPLICATES OR ISSUES
    }

    /**
     * @param pp Parameter parser
     * @param settings DPSettings object
     * @param varList variable list
     */
    protected static void verifyBeginField(ParamParser pp, DPSettings settings, VarList varList) {
        int idx = -1;
        String valStr = pp.getString("beginField");
        // A missing or empty beginField fails with NO_BEGINTIME rather than INVALID_FIELD.
        if (valStr == null || valStr.isEmpty())
            throw new ACException(DPMessages.NO_BEGINTIME);
        idx = varList.indexOf(valStr);
        // indexOf returns -1 when no variable has that name.
        if (idx == -1)
            throw new ACException(DPMessages.INVALID_FIELD, "beginField");
        MeasureLevel mea = varList.getVar(idx).getMeasureLevel();
        // verify throws when its condition is true, so any measure level other than Continuous is
        // rejected here.
        verify((mea != MeasureLevel.Continuous), DPMessages.NON_NUMERIC_TIME_FIELD, "", valStr);
        // The map is keyed by variable name, with the role as value; a later put with the same
        // name replaces the role.
        settings.getFieldsIndexMap().put(valStr, "beginField");
        settings.setBeginFieldIndex(idx);
    }

    /**
     * @param pp Parameter parser
     * @param settings DPSettings object
     * @param varList variable list
     */
    protected static void verifyEndField(ParamParser pp, DPSettings settings, VarList varList) {
        // endField is optional. When it is absent, -1 is stored, and verifyAllSettings reads -1 as
        // no end field.
        int idx = -1;
        String valStr = pp.getString("endField");
        if (valStr != null && !valStr.isEmpty()) {
            idx = varList.indexOf(valStr);
            if (idx == -1)
                throw new ACException(DPMessages.INVALID_FIELD, "endField");
            MeasureLevel mea = varList.getVar(idx).getMeasureLevel();
            // Same continuous-only rule as the begin field.
            verify((mea != MeasureLevel.Continuous), DPMessages.NON_NUMERIC_TIME_FIELD, "", valStr);
            settings.getFieldsIndexMap().put(valStr, "endField");
        }
        settings.setEndFieldIndex(idx);
    }

    /**
     * @param pp Parameter parser
     * @param settings DPSettings object
     * @param varList variable list
     */
    protected static void verifyFrequencyField(ParamParser pp, DPSettings settings, VarList varList) {
        int idx = -1;
        String valStr = pp.getString("frequencyField");
        if (valStr != null && !valStr.isEmpty()) {
            idx = varList.indexOf(valStr);
            if (idx == -1)
                throw new ACException(DPMessages.INVALID_FIELD, "frequencyField");
            // The frequency field must be non-categorical and stored as a numeric type; failing
            // either test gives NON_NUMERIC_FREQ.
            if (varList.getVar(idx).isCategorical() || !VariableStorage.isNumeric(varList.getVar(idx).getStorage()))
                throw new ACException(DPMessages.NON_NUMERIC_FREQ);
            settings.getFieldsIndexMap().put(valStr, "frequencyField");
        }
        settings.setFrequencyFieldIndex(idx);
    }

    /**
     * @param pp Parameter parser
     * @param settings DPSettings object
     * @param varList variable list
     */
    protected static void verifyIntervalField(ParamParser pp, DPSettings settings, VarList varList) {
        // Unlike the other single-field steps, the index is stored only when a field is given;
        // otherwise settings keeps its prior interval index, which verifyAllSettings compares
        // against -1.
        int idx = -1;
        String valStr = pp.getString("intervalField");
        if (valStr != null && !valStr.isEmpty()) {
            idx = varList.indexOf(valStr);
            if (idx == -1)
                throw new ACException(DPMessages.INVALID_FIELD, "intervalField");
            // The variable is fetched by name here rather than by the index just found. Only
            // numeric storage is required; the measure level is not checked.
            Variable var = varList.getVar(valStr);
            if (!VariableStorage.isNumeric(var.getStorage()))
                throw new ACException(ACMessages.METADATA_VAR_WRONG_STORAGE, "intervalField");
            settings.setIntervalFieldIndex(idx);
            settings.getFieldsIndexMap().put(valStr, "intervalField");
        }
    }

    /**
     * @param pp Parameter parser
     * @param settings DPSettings object
     * @param varList variable list
     */
    protected static void verifyIntervalTreatment(ParamParser pp, DPSettings settings, VarList varList) {
        // An absent or unrecognised intervalTreatment is ignored, and settings keeps its current
        // treatment.
        if (pp.hasParam("intervalTreatment")) {
            String ss = pp.getString("intervalTreatment");
            IntervalTreatment it = IntervalTreatment.fromString(ss);
            if (it != null) {
                settings.setIntervalTreatment(it);
            }
        }
    }

    /**
     * @param pp Parameter parser
     * @param settings DPSettings object
     */
    protected static void verifyAlgorithmType(ParamParser pp, DPSettings settings) {
        String ss = pp.getString("algorithm");
        // If fromString gives null for the value read, verify throws INVALID_SETTING_IN with the
        // value and the name algorithm.
        AlgorithmType alt = AlgorithmType.fromString(ss);
        verify((alt == null), DPMessages.INVALID_SETTING_IN, "", ss, "algorithm");
        settings.setAlgorithmType(alt);
    }

    /**
     * @param pp Parameter parser
     * @param settings DPSettings object
     */
    protected static void verifyComponentType(ParamParser pp, DPSettings settings) {
        // componentType is optional, but a value that is present and unrecognised throws.
        if (pp.hasParam("componentType")) {
            String ss = pp.getString("componentType");
            ComponentType cmp = ComponentType.fromString(ss);
            verify((cmp == null), DPMessages.INVALID_SETTING_IN, "", ss, "componentType");
            settings.setComponentType(cmp);
        }
    }

    /**
     * @param pp Parameter parser
     * @param params parameters
     * @param settings DPSettings object
     */
    protected static void verifyNumCutpoints(ParamParser pp, Parameters params, DPSettings settings) {
        if (pp.hasParam("numCutpoints")) {
            Parameter numCutpointsParam = params.getParameter("numCutpoints");
            // The parsed integer is stored as the number of binning cut points.
            int numCutpoints = DPUtils.getIntegerFromParameter(numCutpointsParam, true, "numCutpoints",
                    "");
            settings.setNumCutPointBinning(numCutpoints);
        }
    }

    /**
     * @param pp Parameter parser
     * @param settings DPSettings object
     * @param varList variable list
     */
    protected static void verifySubjectField(ParamParser pp, DPSettings settings, VarList varList) {
        // The subject field has no type or measure check; it only has to exist.
        int idx = -1;
        String valStr = pp.getString("subjectField");
        if (valStr != null && !valStr.isEmpty()) {
            idx = varList.indexOf(valStr);
            if (idx == -1)
                throw new ACException(DPMessages.INVALID_FIELD, "subjectField");
            settings.getFieldsIndexMap().put(valStr, "subjectField");
        }
        settings.setSubjectFieldIndex(idx);
    }

    /**
     * @param pp Parameter parser
     * @param settings DPSettings object
     * @param varList variable list
     */
    protected static void verifyTruncationField(ParamParser pp, DPSettings settings, VarList varList) {
        int idx = -1;
        String valStr = pp.getString("truncationField");
        if (valStr != null && !valStr.isEmpty()) {
            idx = varList.indexOf(valStr);
            if (idx == -1)
                throw new ACException(DPMessages.INVALID_FIELD, "truncationField");

            MeasureLevel mea = varList.getVar(idx).getMeasureLevel();
            // Only continuous variables are accepted, and the error message carries the actual
            // measure level name.
            verify((mea != MeasureLevel.Continuous), DPMessages.INVALID_MEASUREMENT, "", mea.name(), valStr);
            settings.getFieldsIndexMap().put(valStr, "truncationField");
        }
        settings.setTruncationFieldIndex(idx);
    }

    /**
     * @param params parameters
     * @param settings DPSettings object
     * @param varList variable list
     */
    protected static void verifyDefinedStatus(Parameters params, DPSettings settings, VarList varList) {
        // Single status values are ordered by DPUtils.compareTo. The TreeMap therefore sorts them,
        // and merges any two that compare as 0, by that ordering rather than by equals.
        Comparator<DataVal> valCompare = new Comparator<DataVal>() {
            @Override
            public int compare(DataVal val1, DataVal val2) {
                return DPUtils.compareTo(val1, val2);
            }
        };
        Map<DataVal, StatusType> introspectiveVals = new TreeMap<DataVal, StatusType>(valCompare);
        // Status ranges are kept in a separate map ordered by RangeComparer.
        TreeMap<DefinedRange, StatusType> rangedVals = new TreeMap<DefinedRange, StatusType>(new RangeComparer());
        // StatusParser fills both maps from the raw parameters.
        StatusParser.readDefinedStatus(params, introspectiveVals, rangedVals, varList, settings);
        // The two maps are merged into one defined-status object. verifyAllSettings compares this
        // object with EmptyStatus.emptyStatus by identity to detect that none were defined.
        settings.setDefinedStatus(StatusParser.createDefinedStatus(introspectiveVals, rangedVals));
    }

    /**
     * @param pp Parameter parser
     * @param params parameters
     * @param settings DPSettings object
     */
    protected static void verifyBinning(ParamParser pp, Parameters params, DPSettings settings) {
        // binnings are only for life tables
        if (settings.getAlgorithmType() != AlgorithmType.LIFETABLE)
            return;

        // Explicit cut points, when present, take precedence over maxTime and timeStep.
        List<Double> pointsbinning = null;
        Parameter binCutpointsParam = params.getParameter("binCutpoints");

        if (binCutpointsParam != null)
            pointsbinning = DPUtils.getDoubleListFromParameter(binCutpointsParam, true, "binCutpoints", "");
        // Without cut points, binning falls back to a range from 0 built from maxTime and
        // timeStep.
        if (pointsbinning == null) {

            Parameter param = params.getParameter("maxTime");
            // NaN marks a value as not given, so every later test must treat NaN specially.
            double maxTime = Double.NaN;
            double timeStep = Double.NaN;
            if (param != null) {
                maxTime = DPUtils.getDoubleFromParameter(param, false, "maxTime", "");
            }

            param = params.getParameter("timeStep");
            if (param != null) {
                timeStep = DPUtils.getDoubleFromParameter(param, false, "timeStep", "");
            }
            AlgorithmType algo = settings.getAlgorithmType();
            if (algo == AlgorithmType.LIFETABLE || algo == AlgorithmType.AUTO) {
                // Throws when exactly one of the two is given and that one is positive. For
                // example, maxTime=10 with no timeStep gives MISSING_BOTH_SETTING.
                if (((Double.isNaN(maxTime)) && (timeStep > 0)) || ((maxTime > 0) && (Double.isNaN(timeStep)))) {
                    throw new ACException(DPMessages.MISSING_BOTH_SETTING, "maxTime",
                            "timeStep", "binCutpoints");
                }
            }
            // When neither value is given, no binning is set and settings keeps its existing
            // binning.
            if ((Double.isNaN(timeStep)) && (Double.isNaN(maxTime)))
                return;

            // Throws only when timeStep exceeds maxTime. For example, maxTime=10 with timeStep=2.5
            // yields RangeBinning(0.0, 10.0, 2.5), equal values pass, and timeStep=12 throws
            // NEED_GREATER_THAN.
            verify((timeStep > maxTime), DPMessages.NEED_GREATER_THAN, "", "maxTime",
                    "timeStep");
            settings.setBinning(new RangeBinning(0.0, maxTime, timeStep));
        } else {
            // The list becomes an Object array of Double values for PointsBinning.
            settings.setBinning(new PointsBinning(pointsbinning.toArray()));
        }
    }

    /**
     * @param pp Parameter parser
     * @param settings DPSettings object
     * @param varList variable list
     */
    protected static void verifyStatusField(ParamParser pp, DPSettings settings, VarList varList) {
        // The status field is not put into the fields map here. verifyAllSettings adds it after
        // checking that no other role already uses the same name.
        int idx = -1;
        String valStr = pp.getString("statusField");
        if (valStr != null && !valStr.isEmpty()) {
            idx = varList.indexOf(valStr);
            if (idx == -1)
                throw new ACException(DPMessages.INVALID_FIELD, "statusField");
            Variable var = varList.getVar(idx);
            // String storage marks the status as string-categorical; no other type check is made
            // on this field.
            if (var.getStorage() == VariableStorage.String) {
                settings.setStringCatStatus(true);
            }
        }

        // -1 is stored when no status field is given, which disables the status checks in
        // verifyAllSettings.
        settings.setStatusFieldIndex(idx);
    }

    /**
     * @param pp Parameter parser
     * @param settings DPSettings object
     * @param varList variable list
     */
    protected static void verifyStrataFields(ParamParser pp, DPSettings settings, VarList varList) {
        // A null list, an empty list, or a single empty string all mean no strata, and
        // strataFieldIndexes is left unchanged.
        List<String> strataFieldList = pp.getStringList("strataFields");
        if (strataFieldList == null || strataFieldList.isEmpty() || isEmptyDefault(strataFieldList))
            return;
        int[] strataFieldIdx = new int[strataFieldList.size()];

        // Each name must exist, must not repeat an earlier entry, and must be categorical. For
        // example, ["a","b","a"] fails on the third entry with DUPLICATED_VALUE.
        for (int i = 0; i < strataFieldList.size(); i++) {
            int idx = varList.indexOf(strataFieldList.get(i));
            if (idx == -1)
                throw new ACException(DPMessages.INVALID_FIELD, "strataFields");
            for (int j = 0; j < i; j++) {
                if (strataFieldIdx[j] == idx)
                    throw new ACException(DPMessages.DUPLICATED_VALUE, strataFieldList.get(i),
                            "strataFields", "km");
            }
            Variable var = varList.getVar(idx);
            verify((false == var.isCategorical()), DPMessages.STRAT_NOT_CATEG, "", strataFieldList.get(i));
            strataFieldIdx[i] = idx;
            // The STRATUM_ prefix records the role in the fields map.
            settings.getFieldsIndexMap().put(strataFieldList.get(i), "STRATUM_" + strataFieldList.get(i));
        }
        // The index array is stored only after every name has passed, but earlier names may
        // already have been added to the fields map before a failure.
        settings.setStrataFieldIndexes(strataFieldIdx);
    }

    /**
     * @param pp Parameter parser
     * @param settings DPSettings object
     * @param varList variable list
     */
    protected static void verifyGroupFields(ParamParser pp, DPSettings settings, VarList varList) {
        // Same empty handling as strata fields; absent groups leave groupFieldIndexes unchanged.
        List<String> groupFieldList = pp.getStringList("groupFields");
        if (groupFieldList == null || groupFieldList.isEmpty() || isEmptyDefault(groupFieldList))
            return;
        int[] groupFieldIdx = new int[groupFieldList.size()];
        for (int i = 0; i < groupFieldList.size(); i++) {
            int idx = varList.indexOf(groupFieldList.get(i));
            if (idx == -1)
                throw new ACException(DPMessages.INVALID_FIELD, "groupFields");
            // Each index is compared with the already-filled prefix of the array to find repeats.
            for (int j = 0; j < i; j++) {
                if (groupFieldIdx[j] == idx)
                    throw new ACException(DPMessages.DUPLICATED_VALUE, groupFieldList.get(i), "groupFields",
                            "km");
            }
            verify((false == varList.getVar(idx).isCategorical()), DPMessages.GROUP_NOT_CATEG, "", groupFieldList.get(i));
            groupFieldIdx[i] = idx;
            // Group fields are recorded with the GROUP_ prefix.
            settings.getFieldsIndexMap().put(groupFieldList.get(i), "GROUP_" + groupFieldList.get(i));
        }
        settings.setGroupFieldIndexes(groupFieldIdx);

    }

    /**
     * 
     * @param pp Parameter parser
     * @param settings DPSettings object
     * @param varList variable list
     */
    protected static void verifyPredictorFields(ParamParser pp, DPSettings settings, VarList varList) {
        List<String> predictorFieldList = pp.getStringList("predictorFields");
        // Predictors may be omitted except for the PRM component, which fails with
        // MISSING_PREDICTOR_SPECIFICATION.
        if (predictorFieldList == null || predictorFieldList.isEmpty() || isEmptyDefault(predictorFieldList)) {
            if (settings.getComponentType() == ComponentType.PRM)
                throw new ACException(DPMessages.MISSING_PREDICTOR_SPECIFICATION);
            else
                return;
        }
        int[] predictorFieldIdx = new int[predictorFieldList.size()];
        for (int i = 0; i < predictorFieldList.size(); i++) {
            int idx = varList.indexOf(predictorFieldList.get(i));
            if (idx == -1)
                throw new ACException(DPMessages.INVALID_FIELD, "predictorFields");
            for (int j = 0; j < i; j++) {
                if (predictorFieldIdx[j] == idx)
                    throw new ACException(DPMessages.DUPLICATED_VALUE, predictorFieldList.get(i),
                            "predictorFields", "aclifetime");
            }
            Variable var = varList.getVar(idx);
            // A categorical predictor is appended to the factor index list, and its category count
            // to a second list at the same position, so the two lists stay parallel. Both lists
            // are appended to and never cleared here.
            if (var.isCategorical()) {
                settings.getFactorFieldIndexes().add(idx);
                settings.getFactorCatsNum().add(var.getEncoder().getNumOfCategories());
            }

            // Continuous predictors go to the covariate list. A variable that is neither
            // categorical nor continuous appears only in the predictor array.
            if (var.isContinuous()) {
                settings.getCovariatFieldIndexes().add(idx);
            }

            predictorFieldIdx[i] = idx;
            // Rejects a predictor whose name is already registered under another role, such as a
            // group field or the begin time field. Repeats inside the predictor list itself are
            // caught earlier by the loop above.
            if (settings.getFieldsIndexMap().containsKey(predictorFieldList.get(i)))
                throw new ACException(DPMessages.ERROR_SAME_PREDICTOR_OTHER_FIELD, predictorFieldList.get(i),
                        "predictorFields");
            // Predictors are recorded with the PREDICTOR_ prefix.
            settings.getFieldsIndexMap().put(predictorFieldList.get(i), "PREDICTOR_" + predictorFieldList.get(i));
        }
        settings.setPredictorFieldIndexes(predictorFieldIdx);
    }

    /**
     * If a field list is specified as a single empty string, ignore it.
     * 
     * @param fields list of fields
     * @return true if the given list is null, empty, or defaulted by empty string.
     */
    private static boolean isEmptyDefault(List<String> fields) {
        if (fields == null || fields.isEmpty()) {
            return true;
        }

        if (fields.size() == 1) {
            // Only a single-element list holding exactly the empty string counts as the empty
            // default; [""," "] or ["",""] do not.
            return fields.get(0).equals("");
        }

        return false;
    }

    /**
     * @param pp Parameter parser
     * @param settings DPSettings object
     */
    protected static void verifyStatusTreatment(ParamParser pp, DPSettings settings) {
        // An absent or unrecognised statusTreatment is ignored, and settings keeps its current
        // value.
        String ss = pp.getString("statusTreatment");
        StatusTreatment sts = StatusTreatment.fromString(ss);
        if (sts != null)
            settings.setStatusTreatment(sts);
    }

    /**
     * @param pp Parameter parser
     * @param settings DPSettings object
     */
    protected static void verifyDefaultStatus(ParamParser pp, DPSettings settings) {
        // An unrecognised defaultStatus is ignored. verifyAllSettings treats StatusType.None as no
        // default.
        String ss = pp.getString("defaultStatus");
        StatusType sts = StatusType.fromString(ss);
        if (sts != null)
            settings.setDefaultType(sts);
    }

    /**
     * @param pp Parameter parser
     * @param settings DPSettings object
     */
    protected static void verifyGroupMissingTreatment(ParamParser pp, DPSettings settings) {
        // groupMissingTreatment is optional, but a present and unrecognised value throws
        // INVALID_SETTING_IN.
        if (pp.hasParam("groupMissingTreatment")) {
            String ss = pp.getString("groupMissingTreatment");
            MissingTreatment mt = MissingTreatment.fromString(ss);
            verify((mt == null), DPMessages.INVALID_SETTING_IN, "", ss, "groupMissingTreatment");
            settings.setGroupMissingTreatment(mt);
        }
    }

    /**
     * @param pp Parameter parser
     * @param settings DPSettings object
     */
    protected static void verifyStrataMissingTreatment(ParamParser pp, DPSettings settings) {
        // Same rule as the group missing treatment, applied to strata.
        if (pp.hasParam("strataMissingTreatment")) {
            String ss = pp.getString("strataMissingTreatment");
            MissingTreatment mt = MissingTreatment.fromString(ss);
            verify((mt == null), DPMessages.INVALID_SETTING_IN, "", ss, "strataMissingTreatment");
            settings.setStrataMissingTreatment(mt);
        }
    }

    /**
     * @param pp Parameter parser
     * @param params parameters
     * @param settings DPSettings object
     */
    protected static void verifyMaxNumObservedTimes(ParamParser pp, Parameters params, DPSettings settings) {
        // When present, the value is parsed as an integer and stored as the maximum number of
        // observations.
        if (pp.hasParam("maxNumObservedTimes")) {
            Parameter maxNumOfObservedParam = params.getParameter("maxNumObservedTimes");
            int maxNumObs = DPUtils.getIntegerFromParameter(maxNumOfObservedParam, true,
                    "maxNumObservedTimes", "");
            settings.setMaxNumObservations(maxNumObs);
        }
    }

    /**
     * @param pp Parameter parser
     * @param params parameters
     * @param settings DPSettings object
     */
    protected static void verifyMaxNumFailureTimes(ParamParser pp, Parameters params, DPSettings settings) {
        // When present, the value is stored as the maximum number of failure times.
        if (pp.hasParam("maxNumFailureTimes")) {
            Parameter maxNumFailureTimesParam = params.getParameter("maxNumFailureTimes");
            int maxNumFailureTimes = DPUtils.getIntegerFromParameter(maxNumFailureTimesParam, true,
                    "maxNumFailureTimes", "");
            settings.setMaxNumFailureTimes(maxNumFailureTimes);
        }
    }

    /**
     * @param pp Parameter parser
     * @param params parameters
     * @param settings DPSettings object
     */
    protected static void verifyMaxRecurrentTimePoints(ParamParser pp, Parameters params, DPSettings settings) {
        // When present, the value is stored as the maximum number of recurrent time points.
        if (pp.hasParam("maxRecurrentTimePoints")) {
            Parameter maxRecurrentTimePointsParam = params.getParameter("maxRecurrentTimePoints");
            int maxRecurrentTimePoints = DPUtils.getIntegerFromParameter(maxRecurrentTimePointsParam, true,
                    "maxRecurrentTimePoints", "");
            settings.setMaxRecurrentTimePoints(maxRecurrentTimePoints);
        }
    }

    /**
     * @param pp Parameter parser
     * @param params parameters
     * @param settings DPSettings object
     */
    protected static void verifyMaxNumDistictInterval(final ParamParser pp, final Parameters params,
            final DPSettings settings) {
        // The parameter name is spelled maxNumDistictIntervals, and the lookup must use exactly
        // that spelling to find it.
        if (pp.hasParam("maxNumDistictIntervals")) {
            Parameter maxNumDistinctIntervalsParam = params.getParameter("maxNumDistictIntervals");
            int maxNumDistinctIntervals = DPUtils.getIntegerFromParameter(maxNumDistinctIntervalsParam, true,
                    "maxNumDistictIntervals", "");
            settings.setMaxNumDistinctIntervals(maxNumDistinctIntervals);
        }
    }

    /**
     * @param pp Parameter parser
     * @param params parameters
     * @param settings DPSettings object
     */
    protected static void verifyMaxNumTurnbullInterval(final ParamParser pp, final Parameters params,
            final DPSettings settings) {
        // When present, the value is stored as the maximum number of Turnbull intervals.
        if (pp.hasParam("maxNumTurnbullIntervals")) {
            Parameter maxNumTurnbullIntervalsParam = params.getParameter("maxNumTurnbullIntervals");
            int maxNumTurnbullIntervals = DPUtils.getIntegerFromParameter(maxNumTurnbullIntervalsParam, true,
                    "maxNumTurnbullIntervals", "");
            settings.setMaxNumTurnbullIntervals(maxNumTurnbullIntervals);
        }
    }

    /**
     * @param settings DPSettings object
     * @param varList variable list
     */
    private static void verifyAllSettings(DPSettings settings, VarList varList) {
        // Begin and end time may not be the same variable; -1 on either side skips the test.
        if (settings.getBeginFieldIndex() != -1 && settings.getEndFieldIndex() != -1
                && settings.getBeginFieldIndex() == settings.getEndFieldIndex())// begintime is same as end time
            throw new ACException(DPMessages.ERROR_SAME_TIME_FIELDS);
        // An end field and a truncation field cannot both be set alongside the required begin
        // field.
        if (settings.getEndFieldIndex() != -1 && settings.getTruncationFieldIndex() != -1)
            throw new ACException(DPMessages.THREE_TIME_VARS);
        // A status field needs either a defined status or a default type other than None;
        // otherwise the check fails with MISSING_DEFINITION naming definedStatus.
        if (settings.getStatusFieldIndex() != -1 && settings.getDefinedStatus() == EmptyStatus.emptyStatus
                && settings.getDefaultType() == StatusType.None)
            throw new ACException(DPMessages.MISSING_DEFINITION, "definedStatus");
        // A subject field requires an end field or an interval field, and also requires a status
        // field.
        if (settings.getSubjectFieldIndex() != -1) {
            if (settings.getEndFieldIndex() == -1 && settings.getIntervalFieldIndex() == -1)
                throw new ACException(DPMessages.MISSING_BOTH_SETTING, "subjectField", "endField", "intervalField with subjectField");
            if (settings.getStatusFieldIndex() == -1)
                throw new ACException(DPMessages.MISSING_DEFINITION, "statusField");
        }

        // No variable may be both a group and a stratum. For example, groups [3,5] with strata [5]
        // throw ERROR_SAME_GROUP_STRATA.
        if ((settings.getGroupFieldIndexes() != null && settings.getGroupFieldIndexes().length > 0)
                && (settings.getStrataFieldIndexes() != null && settings.getStrataFieldIndexes().length > 0)) {
            for (int stratum : settings.getStrataFieldIndexes()) {
                int isEqual = DPUtils.getIndexOfArray(settings.getGroupFieldIndexes(), stratum);
                if (isEqual != -1) // same group and strata variable are not allowed
                    throw new ACException(DPMessages.ERROR_SAME_GROUP_STRATA);
            }
        }

        // the status field must not be used by any other field setting
        if (settings.getStatusFieldIndex() != -1) {
            // The status field is not yet in the map, so any entry with the same name means
            // another role uses it. For example, status "event" with group field "event" finds the
            // GROUP_event entry and throws ERROR_SAME_STATUS.
            String statusFieldNameString = varList.getVar(settings.getStatusFieldIndex()).getName();
            for (Map.Entry<String, String> fieedValue : settings.getFieldsIndexMap().entrySet()) {
                String fileName = fieedValue.getKey();
                // An empty status name never matches.
                if (!statusFieldNameString.isEmpty() && fileName.equals(statusFieldNameString))
                    throw new ACException(DPMessages.ERROR_SAME_STATUS);
            }
            // Only after the collision check passes is the status field registered in the fields
            // map.
            settings.getFieldsIndexMap().put(statusFieldNameString, "statusField");
        }

    }

    /**
     * Throws when value is true, so callers pass the failing condition. The command string and the
     * params go to the ACException along with the message id.
     */
    protected static void verify(boolean value, LocMsgId msgId, String command, Object... params) {
        if (value) {
            throw new ACException(command, msgId, params);
        }
    }
}
