/*
 * Defines the localized message ids of the map-reduce runners, each pairing a message code with a
 * sub-code.
 */
package com.qualara.mapreduce.hadoop;

import com.qualara.utilities.i18n.LocMsgId;

/**
 * Messages of the map-reduce runners.
 */
public enum HadoopmapreduceMessages implements LocMsgId {
    INVALID_RECORD_THRESHOLD("AEQAE3001E", "500");

    private final String code;
    private final String subCode;

    HadoopmapreduceMessages(String code, String subCode) {
        this.code = code;
        this.subCode = subCode;
    }

    public String getCode() {
        return code;
    }

    public String getSubCode() {
        return subCode;
    }

    /**
     * The constant has no body of its own, so this returns this enum's fully qualified class name.
     */
    public String getBundleName() {
        return getClass().getName();
    }
}
