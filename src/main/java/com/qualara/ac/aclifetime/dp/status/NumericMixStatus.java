package com.qualara.ac.aclifetime.dp.status;

import com.qualara.ac.aclifetime.dp.enums.StatusType;
import com.qualara.datarecord.DataVal;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Statuses given to single values and to ranges of the status field. A point wins over a range;
 * a value in no point and no range has the status None.
 */
public class NumericMixStatus extends PointsStatus {

    private final TreeMap<DefinedRange, StatusType> rangeMap;

    public NumericMixStatus(Map<DataVal, StatusType> pointsMap, TreeMap<DefinedRange, StatusType> rangeMap) {
        super(pointsMap);
        this.rangeMap = rangeMap;
    }

    @Override
    public StatusType GetStatus(DataVal value) {
        StatusType type = super.GetStatus(value);
        if (type == StatusType.None && value != null && !value.isNull()) {
            // A zero-width range at the value is equal, in the ranges' ordering, to the range
            // holding it.
            StatusType inRange = rangeMap.get(new DefinedRange(value, value, StatusType.None));
            if (inRange != null) {
                type = inRange;
            }
        }
        return type;
    }

    @Override
    public List<DataVal> getFValues() {
        List<DataVal> result = super.getFValues();
        for (Map.Entry<DefinedRange, StatusType> entry : rangeMap.entrySet()) {
            if (entry.getValue() == StatusType.Failure) {
                result.add(entry.getKey().getMin());
            }
        }
        return result;
    }
}
