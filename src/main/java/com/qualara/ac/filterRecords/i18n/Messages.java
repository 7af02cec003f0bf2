/*
 * Localized message ids for this component, each pairing a message code with a sub code; the
 * message bundle is named after this enum's class. Every constant registers itself in a code
 * lookup map, so that fromCode can map a code back to its constant.
 */
package com.qualara.ac.filterRecords.i18n;

import com.qualara.utilities.i18n.LocMsgId;

import java.util.HashMap;

public enum Messages implements LocMsgId {
    INVALID_INPUT_DATA("AEQFC3260E", "400"),
    INVALID_DATA_TYPE("AEQFC3261E", "400"),
    NOT_MULTIPLE_CHANNELS_SUPPORTED("AEQFC3262E", "400");
    
    public final static String COPYRIGHT = "Example Corp Confidential OCO Source Materials Example Corp SPSS Products: Analytic Server"+
    		" (C) Copyright Example Corp. 2012 The source code for this program is not published or otherwise"+
    		" divested of its trade secrets, irrespective of what has been deposited with the U.S. Copyright"+
    		" Office.";
    
    // Maintain a cache of codes to enumerated values
    private static final class CodesCache {
        static HashMap<String, Messages> code2Enum = new HashMap<String,Messages>();
    }

    private String code;
    private String subCode;

    Messages(String code) {
        this(code,null);
    }

    Messages(String code, String subCode) {
        this.code = code;
        this.subCode = subCode;
        // A repeated code would replace the earlier constant in the map.
        CodesCache.code2Enum.put(code, this);
    }

    public String getCode() {
        return code;
    }

    public String getSubCode() {
        return subCode;
    }

    public String getBundleName() {
    		return getClass().getName();
    }

    /**
     * Returns null for any code that no constant registered.
     */
    public static Messages fromCode(String code) {
        Messages msgId = CodesCache.code2Enum.get(code);
        return msgId;
    }
 
}
