/*
 * Message ids of the PySpark shell, each with its own code; all of them share sub-code "500" and a
 * bundle named after the enum's class.
 */
package com.qualara.ae.pysparkshell.i18n;

import com.qualara.utilities.i18n.LocMsgId;

/**
 * Messages of the PySpark shell.
 */
public enum Messages implements LocMsgId {
    ERROR_EXECUTING_SCRIPT("AEQAE5101E"),
    NO_EXECUTABLE("AEQAE5102E"),
    ERROR_CREATE_DATAMODEL("AEQAE5103E"),
    NO_OUTPUT_DATAMODEL("AEQAE5104E"),
    ERROR_COPY_CONTAINER("AEQAE5105E"),
    CANNOT_OUTPUT_CONTAINER("AEQAE5106E");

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
        // No constant has its own body, so getClass() gives the enum class itself.
        return getClass().getName();
    }
}
