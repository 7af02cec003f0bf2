package com.qualara.ac.upds.i18n;

import com.qualara.utilities.i18n.LocMsgId;

import java.util.HashMap;

/**
 * Message ids of the dataset summaries update (upds). The texts are in the bundle named after this
 * class.
 */
public enum Messages implements LocMsgId {
    /** The parameters could not be read into settings. */
    FailToParseSettings("AEQFC3720E", "400"),
    /** The component got no input container holding the summaries. */
    MissingInputContainer("AEQFC3721E", "400"),
    /** The component got no input data. */
    MissingInputData("AEQFC3722E", "400"),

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
