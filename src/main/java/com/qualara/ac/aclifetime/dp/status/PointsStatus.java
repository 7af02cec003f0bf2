package com.qualara.ac.aclifetime.dp.status;

import com.qualara.ac.aclifetime.dp.enums.StatusType;
import com.qualara.datarecord.DataVal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Statuses given to single values of the status field. The map's ordering decides which values
 * match (the settings parser orders them numerically, so 1 and 1.0 are one value).
 */
public class PointsStatus implements DefinedStatus {

    protected final Map<DataVal, StatusType> pointsMap;

    public PointsStatus(Map<DataVal, StatusType> pointsMap) {
        this.pointsMap = pointsMap;
    }

    @Override
    public StatusType GetStatus(DataVal value) {
        if (value == null || value.isNull()) {
            return StatusType.None;
        }
        StatusType type = pointsMap.get(value);
        return type == null ? StatusType.None : type;
    }

    @Override
    public List<DataVal> getFValues() {
        List<DataVal> result = new ArrayList<DataVal>();
        for (Map.Entry<DataVal, StatusType> entry : pointsMap.entrySet()) {
            if (entry.getValue() == StatusType.Failure) {
                result.add(entry.getKey());
            }
        }
        return result;
    }
}
