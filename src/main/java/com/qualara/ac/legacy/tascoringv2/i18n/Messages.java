package com.qualara.ac.legacy.tascoringv2.i18n;

import com.qualara.utilities.i18n.LocMsgId;

import java.util.HashMap;

/**
 * Message ids of the text-analytics scoring. The texts are in the bundle named after this class.
 */
public enum Messages implements LocMsgId {
    /** No input container holds a text model. */
    TEXT_MODEL_NOT_FOUND("AEQFC3590E", "400"),
    /** The component got no input records. */
    INPUT_DATA_NOT_FOUND("AEQFC3591E", "400"),
    /** The field ({0}) named by the parameter ({1}) is not in the input data. */
    INPUT_FIELD_NOT_FOUND("AEQFC3592E", "400"),
    /** The text field ({0}) does not hold strings. */
    TEXT_FIELD_NOT_STRING("AEQFC3593E", "400"),
    /** The text-analytics engine cannot load the text model ({0}: why). */
    TEXT_MODEL_NOT_USABLE("AEQFC3594E", "400"),
    ;

    private final String code;
    private final String subCode;

    /*
     * Holder class, since an enum constructor cannot reach the enum's own static fields.
     */
    private static final class CodesCache {
        static HashMap<String, Messages> code2Enum = new HashMap<String, Messages>();
    }

    private Messages(String code, String subCode) {
        this.code = code;
        this.subCode = subCode;
        CodesCache.code2Enum.put(code, this);
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getSubCode() {
        return subCode;
    }

    @Override
    public String getBundleName() {
        return this.getClass().getName();
    }

    /**
     * The constant with the given code, or null.
     */
    public static Messages fromCode(String code) {
        return CodesCache.code2Enum.get(code);
    }
}
