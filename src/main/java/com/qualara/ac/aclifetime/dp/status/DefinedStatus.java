package com.qualara.ac.aclifetime.dp.status;

import com.qualara.ac.aclifetime.dp.enums.StatusType;
import com.qualara.datarecord.DataVal;

import java.util.List;

/**
 * The statuses the definedStatus setting gives to values of the status field.
 */
public interface DefinedStatus {

    /**
     * The status of a status field value; None when no definition covers it.
     */
    StatusType GetStatus(DataVal value);

    /**
     * The values defined as failures: the points, and the lower bound of each failure range.
     */
    List<DataVal> getFValues();
}
