package com.qualara.ac.distinct.i18n;

import com.qualara.utilities.i18n.LocMsgId;

import java.util.HashMap;

/**
 * Message ids of the distinct module. The texts are in the bundle named after this class.
 */
public enum Messages implements LocMsgId {
    /** A mapper or reducer got no record channel to read. */
    MISSING_INPUT_DATA("AEQFC3700E", "400"),
    /** A group-by field name ({0}) is not in the input data model. */
    INVALID_INPUT_FIELD_NAME("AEQFC3701E", "400"),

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
