/*
 * Gives each message constant of the shell its code, with one sub code and one bundle name shared
 * by all constants.
 */
package com.qualara.ae.sparkmlshell.i18n;

import com.qualara.utilities.i18n.LocMsgId;

/**
 * Messages of the Spark ML shell.
 */
public enum Messages implements LocMsgId {
    CANNOT_OUTPUT_CONTAINER("AEQAE5201E"),
    NO_SUCH_FIELD("AEQAE5202E"),
    NO_SUCH_MISSING_VALUES_HANDLING("AEQAE5203E");

    private final String code;

    Messages(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public String getSubCode() {
        return "500";
    }

    public String getBundleName() {
        // The constants have no bodies of their own, so this is always this enum's class name.
        return getClass().getName();
    }
}
