/*
 * Message identifiers for this module: each constant carries a code and no sub-code, and names the
 * fully qualified name of this enum as the bundle in which its localized text is looked up.
 */
package com.qualara.ac.ebtspe.i18n;

import com.qualara.utilities.i18n.LocMsgId;

/**
 * Event-based time series pattern exploration messages. After the error code comes its
 * severity: E error, W warning.
 */
public enum Messages implements LocMsgId {
    /**
     * Codes run in declaration order; every E code comes before the W codes, which start at 0017.
     */
    ENTITY_ID_NOT_CAT("AEQEB0000E"),
    EVENT_TYPE_NOT_CAT("AEQEB0001E"),
    EVENT_TIME_NOT_DATE("AEQEB0002E"),
    MISSING_SETTING("AEQEB0003E"),
    INVALID_SETTING("AEQEB0004E"),
    TIME_INTERVAL_CUT_POINT("AEQEB0005E"),
    TIME_INTERVAL_MAX_STATE_GREATER("AEQEB0006E"),
    TIME_INTERVAL_MIN_STATE_GREATER("AEQEB0007E"),
    EVENT_VALUE_CUT_POINT("AEQEB0008E"),
    EVENT_VALUE_MAX_STATE_GREATER("AEQEB0009E"),
    EVENT_VALUE_MIN_STATE_GREATER("AEQEB0010E"),
    EVENT_VALUE_EACH_TYPE_MAX_STATE_GREATER("AEQEB0011E"),
    EVENT_VALUE_EACH_TYPE_MIN_STATE_GREATER("AEQEB0012E"),
    DUPLICATE_EVENT_TYPE_VALUE("AEQEB0013E"),
    START_TIME_GREATER("AEQEB0014E"),
    INVALID_FAILURE_TYPE_LIST("AEQEB0015E"),
    NO_ENOUGH_VALID_RECORD("AEQEB0016E"),
    INVALID_EVENT_TYPE_VALUE("AEQEB0017W"),
    INVALID_FAILURE_TYPE_VALUE("AEQEB0018W"),
    DUPLICATE_FAILURE_TYPE_VALUE("AEQEB0019W"),
    NO_ENOUGH_RECORD("AEQEB0020W");

    private final String code;

    Messages(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public String getSubCode() {
        return null;
    }

    /**
     * No constant has a body, so getClass() is the enum class itself for every constant and all
     * messages share one bundle.
     */
    public String getBundleName() {
        return getClass().getName();
    }
}
