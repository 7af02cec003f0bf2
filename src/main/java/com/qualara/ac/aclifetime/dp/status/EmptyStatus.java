package com.qualara.ac.aclifetime.dp.status;

import com.qualara.ac.aclifetime.dp.enums.StatusType;
import com.qualara.datarecord.DataVal;

import java.util.Collections;
import java.util.List;

/**
 * No status definitions: every value has the status None, so the default status applies.
 */
public class EmptyStatus implements DefinedStatus {

    public static final EmptyStatus emptyStatus = new EmptyStatus();

    private EmptyStatus() {
    }

    @Override
    public StatusType GetStatus(DataVal value) {
        return StatusType.None;
    }

    @Override
    public List<DataVal> getFValues() {
        return Collections.emptyList();
    }
}
