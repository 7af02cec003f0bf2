package com.qualara.ac.updateDataModel.i18n;

import com.qualara.utilities.i18n.LocMsgId;

import java.util.HashMap;

/**
 * Message ids of the data model update. The texts are in the bundle named after this class.
 */
public enum Messages implements LocMsgId {
    /** A field description parameter ({0}) is present but has no value. */
    NULL_VALUE_SUPPLIED("AEQFC3710E", "400"),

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
