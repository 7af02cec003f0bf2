package com.qualara.ac.aclifetime.dp.status;

import com.qualara.ac.aclifetime.dp.enums.StatusType;
import com.qualara.datarecord.DataVal;

/**
 * A closed range of status field values, from min to max, and the status it defines.
 */
public class DefinedRange {

    private final DataVal min;
    private final DataVal max;
    private final StatusType type;

    public DefinedRange(DataVal min, DataVal max, StatusType type) {
        this.min = min;
        this.max = max;
        this.type = type;
    }

    public DataVal getMin() {
        return min;
    }

    public DataVal getMax() {
        return max;
    }

    public StatusType getType() {
        return type;
    }

    @Override
    public String toString() {
        return "[" + min + ", " + max + "]: " + type;
    }
}
