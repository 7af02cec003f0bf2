/*
 * Maps each error constant to a message code and a subcode. The constructor registers every
 * constant in a static lookup keyed by its code, so fromCode can resolve a code back to its
 * constant. The bundle name is the enum's own class name.
 */
package com.qualara.ac.legacy.tree.i18n;

import com.qualara.utilities.i18n.LocMsgId;

import java.util.HashMap;

public enum Messages implements LocMsgId {

    INVALID_INPUT_DATA_MODEL("AEQFC3490E", "400"),
    INVALID_INPUT_DATA("AEQFC3491E", "400"),
    INVALID_INPUT_FIELD("AEQFC3492E", "400"),
    OPERATION_NOT_SUPPORTED("AEQFC3493E", "400"),
    INTERNAL_ERROR_OCCURED("AEQFC3494E", "500"),
    IO_ERROR_OCCURED("AEQFC3495E", "500"),
    CF_ERROR("AEQFC3496E", "500");
    
    public static final String COPYRIGHT = "Example Confidential" +
            " OCO Source Materials" +
            " Example Products: Analytic Server" +
            " (C) Copyright Example Corp. 2012" +
            " The source code for this program is not published " +
            "or otherwise divested of its trade secrets, irrespective of what has been " +
            "deposited with the U.S. Copyright Office.";

    private String code;
    private String subCode;

    // Lookup from message code to constant, filled by the constructor
    private static final class CodesCache {
        /**
         * Enum constants are built before the enum's own static fields are initialized, so the map
         * lives in a nested class that is initialized on first use inside the constructor.
         */
        static HashMap<String, Messages> code2Enum = new HashMap<String, Messages>();
    }

    /**
     * Leaves the subcode null.
     */
    private Messages(String code) {
        this(code, null);
    }
    
    private Messages(String code, String subCode) {
        this.code = code;
        this.subCode = subCode; 
        // If two constants share a code, the one declared later replaces the earlier one here.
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
     * Returns null when no constant has the given code, including for a null argument.
     */
    public static Messages fromCode(String code) {
         Messages msgId = CodesCache.code2Enum.get(code);
         return msgId; 
    }

}
