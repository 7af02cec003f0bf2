/*
 * Reads the "definedStatus" struct parameter into a map of single values and a sorted map of
 * ranges, each linked to a status type, and then builds a DefinedStatus from them.
 * readDefinedStatus walks the status-type entries; readParameter splits each entry into range,
 * rangeset and points items; parseRange and parsePoints convert those items and reject values that
 * already appear in either map. The static flag checkDuplicateRangeValue is shared by all calls,
 * and readDefinedStatus resets it to true each time it runs.
 */
package com.qualara.ac.aclifetime.dp.status;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.aclifetime.dp.base.DPUtils;
import com.qualara.ac.aclifetime.dp.enums.StatusType;
import com.qualara.ac.aclifetime.dp.settings.DPSettings;
import com.qualara.ac.aclifetime.i18n.DPMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.RealVal;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class StatusParser {
    private static boolean checkDuplicateRangeValue = true;

    /**
     * Returns EmptyStatus.emptyStatus when both maps are empty, and a PointsStatus when only
     * points exist. When ranges exist, each point is first probed against rangeMap as a zero-width
     * range, and any match the TreeMap's ordering finds throws DUPLICATED_VALUE before a
     * NumericMixStatus is built.
     */
    public static DefinedStatus createDefinedStatus(Map<DataVal, StatusType> pointsMap,
			TreeMap<DefinedRange, StatusType> rangeMap) {
		DefinedStatus result = EmptyStatus.emptyStatus;
		if (rangeMap.size() != 0) {
			for (Map.Entry<DataVal, StatusType> entry : pointsMap.entrySet()) {
				DataVal key = entry.getKey();
				DefinedRange valueNode = new DefinedRange(key, key, StatusType.None);
				if (rangeMap.containsKey(valueNode)) {
					throw new ACException(DPMessages.DUPLICATED_VALUE, key.toString(), "points", entry.getValue().name());
				}
            }
			result = new NumericMixStatus(pointsMap, rangeMap);
		} else if (pointsMap.size() != 0) {
			result = new PointsStatus(pointsMap);
		}
		return result;
	}

    public static void readDefinedStatus(Parameters parameters, Map<DataVal, StatusType> pointsMap,
            TreeMap<DefinedRange, StatusType> rangeMap, VarList varList, DPSettings settings) {

        int statusFieldIndex = settings.getStatusFieldIndex();
        int endFieldIndex = settings.getEndFieldIndex();
        settings.getDefaultType();
        checkDuplicateRangeValue = true;

        StructParamValue structParamValue = null;
        // An ACException from the lookup is taken to mean that definedStatus is absent. In that
        // case the maps stay unchanged, and the default type becomes Failure only when neither a
        // status field nor an end field is configured (both indexes are -1).
        try {
            structParamValue = DPUtils.getStructParameterValue(parameters, "definedStatus");
        } catch (ACException e) {
            if (statusFieldIndex == -1 && endFieldIndex == -1) {
                settings.setDefaultType(StatusType.Failure);
            }
            return;
        }

        Iterator<Parameter> it = structParamValue.iterator();
        while (it.hasNext()) {
            Parameter parameter = it.next();
            String name = parameter.getName();
            StatusType type = StatusType.fromString(name);
            // Each child name must map to a status type other than None; otherwise
            // UNSUPPORT_SETTING is thrown.
            if (type == null || type == StatusType.None) {
                throw new ACException(DPMessages.UNSUPPORT_SETTING, name, "definedStatus");
            }
            readParameter(parameter, type, pointsMap, rangeMap, varList, statusFieldIndex);
        }
    }

    private static void readParameter (Parameter parentParamater, StatusType type,
                                       Map<DataVal, StatusType> pointsMap,
                                       TreeMap<DefinedRange, StatusType> rangeMap, VarList varList, int statusFieldIndex) {

        if (!parentParamater.hasValue()) {
            throw new ACException(DPMessages.MISSING_DEFINITION_IN, type.toString(), "definedStatus");
        }

        ParamValue paramValue = parentParamater.getValue();

        // The entry's value must be a struct whose children are named range, rangeset or points,
        // matched without regard to case. Any other value or child name throws.
        if (paramValue instanceof StructParamValue) {
            StructParamValue structValue = parentParamater.getValueAs(StructParamValue.class);
            Iterator<Parameter> it = structValue.iterator();
            while(it.hasNext()) {
                Parameter parameter = it.next();
                String name = parameter.getName();
                if (name.equalsIgnoreCase("range")) {
                    parseRange(parameter, rangeMap, pointsMap, type);
                } else if (name.equalsIgnoreCase("rangeset")) {
                    // Cleared while this rangeset is read, so endpoint duplicate checks in
                    // setRangeMap are skipped for its ranges only and restored afterwards.
                    checkDuplicateRangeValue = false;
                    parameter.getValue();
                    ListParamValue structRangeList = parameter.getValueAs(ListParamValue.class);
                    Iterator<ParamValue> itRange = structRangeList.iterator();
                    while(itRange.hasNext()){
                        ParamValue elemParamVal = itRange.next();
                        // Each list element is wrapped in a Parameter named "rangeset" so that
                        // parseRange can read it like a single range.
                        Parameter pp = new Parameter(name, elemParamVal);
                        parseRange(pp, rangeMap, pointsMap, type);
                    }
                    checkDuplicateRangeValue = true;
                } else if (name.equalsIgnoreCase("points")) {
                    // Points are read only when a status field is configured. Otherwise they are
                    // skipped without an error.
                    if (statusFieldIndex != -1) {
                        parsePoints(parameter, rangeMap, pointsMap, type, varList, statusFieldIndex);
                    }
                } else {
                    throw new ACException(DPMessages.UNSUPPORT_SETTING, name, type.name());
                }
            }
        } else {
            throw new ACException(DPMessages.UNSUPPORT_SETTING, paramValue.toString(), type.toString());
        }
    }


    private static void parseRange(Parameter parentParamater, TreeMap<DefinedRange, StatusType> rangeMap,
			Map<DataVal, StatusType> pointsMap, StatusType type) {
	    // A missing bound becomes an open end. For example, from=10 alone gives the range [10,
	    // Double.MAX_VALUE].
	    Double min = -Double.MAX_VALUE;
        Double max = Double.MAX_VALUE;

        StructParamValue paramValue = parentParamater.getValueAs(StructParamValue.class);
        Iterator<Parameter> it = paramValue.iterator();
        while(it.hasNext()) {
             Parameter parameter = it.next();
            String name = parameter.getName();
            if (name.equalsIgnoreCase("from")) {
                min = DPUtils.getDoubleFromParameter(parameter, false, "from", type.name());
            } else if (name.equalsIgnoreCase("to")) {
                max = DPUtils.getDoubleFromParameter(parameter, false, "to", type.name());
            } else {
                throw new ACException(DPMessages.UNSUPPORT_SETTING, name, type.name());
            }
        }

        // Equal bounds are allowed, which makes a single-value range, for example from=5, to=5.
        if(max < min) {
            throw new ACException(DPMessages.NEED_GREATER_THAN, "to", "from");
        }

        setRangeMap(type, min, max, rangeMap, pointsMap);
    }

    private static void parsePoints(Parameter parentParamater, TreeMap<DefinedRange, StatusType> rangeMap,
                                    Map<DataVal, StatusType> pointsMap, StatusType type, VarList varList, int statusFieldIndex) {
        Double value;
        if(!parentParamater.hasValue()) {
            throw new ACException(DPMessages.EMPTY_VALUE, type.name());
        }

        ListParamValue listParamVal = parentParamater.getValueAs(ListParamValue.class);
        Iterator<ParamValue> it = listParamVal.iterator();
        while(it.hasNext()){
            ParamValue pp = it.next();
            value = DPUtils.getDoubleFromValue(pp, false, "points", type.toString(), varList, statusFieldIndex);

            // Each value is checked against the ranges and the points read so far, so the same
            // value listed twice, or inside an existing range, throws DUPLICATED_VALUE.
            checkDuplicateValue(rangeMap, pointsMap, value, "points", type.name());
            pointsMap.put(new RealVal(value), type);
        }

       }

    private static void setRangeMap(StatusType type, Double minValue, Double maxValue,
                                    TreeMap<DefinedRange, StatusType> rangeMap, Map<DataVal, StatusType> pointsMap) {
        Double max = Double.MIN_VALUE;
        Double min = Double.MAX_VALUE;

        max = maxValue;
        min = minValue;

        // Both endpoints are probed against the ranges and points already stored, but only when
        // the shared flag allows it.
        if (checkDuplicateRangeValue) {
            checkDuplicateValue(rangeMap, pointsMap, min, "range", type.name());
            checkDuplicateValue(rangeMap, pointsMap, max, "range", type.name());
        }

        rangeMap.put(new DefinedRange(new RealVal(min), new RealVal(max), type), type);
    }

    /**
     * Builds a zero-width range to search rangeMap, where the match depends on the TreeMap's
     * ordering, and then looks the value up directly among the points keys. Either hit throws the
     * same DUPLICATED_VALUE message.
     */
    private static void checkDuplicateValue(TreeMap<DefinedRange, StatusType> rangeMap,
                                            Map<DataVal, StatusType> pointsMap, Double value, String paramName, String parentParam) {
        DataVal data = new RealVal(value);
        DefinedRange valueNode = new DefinedRange(data, data, StatusType.None);

        if (rangeMap.containsKey(valueNode)) {
            throw new ACException(DPMessages.DUPLICATED_VALUE, value.toString(), paramName, parentParam);
        }

        if (pointsMap.containsKey(data)) {
            throw new ACException(DPMessages.DUPLICATED_VALUE, value.toString(), paramName, parentParam);
        }


    }

}
