package com.qualara.datarecord;

import com.qualara.utilities.i18n.LocMsgId;

/**
 * Message ids of the record layer. The bundle is this enum's class name; without a bundle on the
 * class path a message shows its code, its name and its parameters.
 */
public enum DataRecordMessages implements LocMsgId {
    /** A record field holds no DataVal at all (a Java null), so it cannot be written. */
    NULL_VALUE("AEQDR0001E", "500"),
    /** Reading or writing record values failed; the parameter is the cause's message. */
    RECORD_IO_ERROR("AEQDR0002E", "500"),
    /** A binary record stream holds a type code no DataVal has; the parameter is the code. */
    UNKNOWN_DATA_TYPE("AEQDR0003E", "500");

    private final String code;
    private final String subCode;

    private DataRecordMessages(String code, String subCode) {
        this.code = code;
        this.subCode = subCode;
    }

    public String getCode() {
        return code;
    }

    public String getSubCode() {
        return subCode;
    }

    public String getBundleName() {
        return this.getClass().getName();
    }
}
