package com.qualara.datarecord;

import com.qualara.utilities.i18n.LocException;
import com.qualara.utilities.i18n.LocMsg;

/**
 * Unchecked failure of the record layer: an I/O error while a value is read or written, or a
 * record that cannot be encoded.
 */
public class RecordException extends LocException {
    private static final long serialVersionUID = 1L;

    /**
     * Wraps a cause (typically an IOException); the message names the cause's message.
     */
    public RecordException(Throwable cause) {
        super(new LocMsg(DataRecordMessages.RECORD_IO_ERROR, String.valueOf(cause)), cause);
    }

    public RecordException(LocMsg msg) {
        super(msg);
    }
}
