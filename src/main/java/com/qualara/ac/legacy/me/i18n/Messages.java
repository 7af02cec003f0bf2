package com.qualara.ac.legacy.me.i18n;

import com.qualara.utilities.i18n.LocMsgId;

import java.util.HashMap;

/**
 * Exception codes and their mappings to HTTP Status code.
 */
public enum Messages implements LocMsgId {

    /**
     * The second value, the HTTP status, is kept as the sub-code.
     */
    INVALID_INPUT_DATA_MODEL("AEQFC3310E", "400"),
    INVALID_INPUT_DATA("AEQFC3311E", "400"),
    INVALID_INPUT_FIELD("AEQFC3312E", "400"),
    OPERATION_NOT_SUPPORTED("AEQFC3313E", "400"),
    INTERNAL_ERROR_OCCURED("AEQFC3314E", "500"),
    IO_ERROR_OCCURED("AEQFC3315E", "500"),
    CF_ERROR("AEQFC3316E", "500"),
    INPUT_PMML_NOT_FOUND("AEQFC3317E", "400"),
    INPUT_STATXML_NOT_FOUND("AEQFC3318E", "400");

    private String code;
    private String subCode;

    private Messages(String aCode) {
        this(aCode, null);
    }

    private Messages(String aCode, String aSubCode) {
        this.code = aCode;
        subCode = aSubCode;
        // Each constant registers itself while the enum loads; two constants sharing a code would
        // leave only the later one mapped.
        CodesCache.code2Enum.put(aCode, this);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.qualara.utilities.i18n.LocMsgId#getCode()
     */
    @Override
    public String getCode() {
        return this.code;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.qualara.utilities.i18n.LocMsgId#getSubCode()
     */
    @Override
    public String getSubCode() {
        return subCode;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.qualara.utilities.i18n.LocMsgId#getBundleName()
     */
    @Override
    public String getBundleName() {
        // The resource bundle must carry this enum's fully qualified name.
        return this.getClass().getName();
    }

    // Main definition of Copyright
    public static final String COPYRIGHT = "Example Corp Confidential OCO Source Materials " + //
            "Example Corp Products: Analytic Server " + //
            "(C) Copyright Example Corp. 2012 The source code for this program is not published " + //
            "or otherwise divested of its trade secrets, irrespective of what has been deposited with the U.S. Copyright Office.";

    /**
     * @param aMsgCode
     *            The message code in question
     * @return Message corresponding to the code provided or null
     */
    public static Messages fromCode(String aMsgCode) {
        // Unknown or null codes yield null.
        Messages msgId = CodesCache.code2Enum.get(aMsgCode);
        return msgId;
    }

    // Inner class for code to enum cache
    private static final class CodesCache {
        /**
         * Lives in a nested class because an enum constructor may not touch the enum's own static
         * fields; this class is initialized on first use, so the map exists before the first
         * constant registers.
         */
        static HashMap<String, Messages> code2Enum = new HashMap<String, Messages>();
    }
}
