/*
 * Defines message identifiers, each pairing a code with a subcode, and registers every constant by
 * its code as it is built so that fromCode can map a code back to its constant.
 */
package com.qualara.ac.restructure.i18n;

import com.qualara.utilities.i18n.LocMsgId;

import java.util.HashMap;

public enum Messages implements LocMsgId {
    MISSING_INPUT_DATA("AEQFC4020E", "400"),
    VALUE_FIELDS_OR_OUT_VALUES_REQUIRED("AEQFC4021E", "400"),
    TYPE_MISMATCH_IN_KEY_VALUE("AEQFC4022E", "400"),
    TYPE_MISMATCH_IN_OUT_VALUE("AEQFC4023E", "400"),
    FIELD_NOT_FOUND("AEQFC4024E", "400"),
    INVALID_STORAGE("AEQFC4025E", "400"),


    ;


    /*
     * This must be after all Enums!
     */
    public static final String COPYRIGHT = "Acme Confidential OCO Source Materials" +
            " Acme Products: Analytic Server" +
            " (C) Copyright Acme Corp. 2015" +
            " The source code for this program is not published" +
            " or otherwise divested of its trade secrets," +
            " irrespective of what has been" +
            " deposited with the U.S. Copyright Office.";


    private String code;
    private String subCode;

    /*
     * Holder class, since an enum constructor cannot reach the enum's own static fields.
     */
    private static final class CodesCache {
        static HashMap<String, Messages> code2Enum = new HashMap<String, Messages>();
    }

    private Messages(String code) {
        this(code, null);
    }

    /**
     * Each constant puts itself into the holder map while being constructed; a repeated code would
     * replace the earlier entry, so the later constant would win.
     */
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
        // No constant has its own body, so this yields the enum's class name,
        // "com.qualara.ac.restructure.i18n.Messages", for every constant.
        return this.getClass().getName();
    }

    /**
     * Returns null for an unknown code, and also for a null code, since no null key is ever
     * stored.
     */
    public static Messages fromCode(String code) {
        Messages msgId = CodesCache.code2Enum.get(code);
        return msgId;
    }
}
