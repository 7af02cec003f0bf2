/*
 * Defines the HTCM message identifiers as enum constants, each holding a message code and an
 * optional subcode, and keeps a lookup from code back to constant. Each constructor registers its
 * constant in a holder map, so fromCode can resolve codes once the enum class is loaded.
 */
package com.qualara.ac.htcm.i18n;

import com.qualara.utilities.i18n.LocMsgId;

import java.util.HashMap;

/**
 * A collection of HTCM i18n message properties keys and codes.
 */

public enum Messages implements LocMsgId {
    MISSING_SETTING(
            "AEQTC0001E"),
    INVALID_INPUT_CONTAINER(
            "AEQTC0010E");

    public static final String COPYRIGHT = 
            "Example Confidential OCO Source Materials " +
            "Example Products: Analytic Engine " +
            "(C) Copyright Example Corp. 2013 "  +
            "The source code for this program is not published or otherwise " +
            "divested of its trade secrets, irrespective of what has been " +
            "deposited with the U.S. Copyright Office.";

    // The keys of enumerated messages
    private String code;
    private String subCode;

    /**
     * The single-argument form leaves the subcode null.
     */
    Messages(String code) {
        this(code, null);
    }

    Messages(String code, String subCode) {
        this.code = code;
        this.subCode = subCode;
        // Writing into a nested holder class avoids Java's rule that an enum constructor may not
        // touch the enum's own non-constant static fields; the holder's map is created when it is
        // first used here. A repeated code would overwrite the earlier entry.
        CodesCache.code2Enum.put(code, this);
    }

    public String getCode() {
        return this.code;
    }

    public String getSubCode() {
        return this.subCode;
    }

    public String getBundleName() {
        return this.getClass().getName();
    }

    /**
     * Returns null when no constant carries this code.
     */
    public static Messages fromCode(String code) {
        Messages msgId = CodesCache.code2Enum.get(code);
        return msgId;
    }

    // maps each message code to its enum constant
    private static final class CodesCache {
        static HashMap<String, Messages> code2Enum = new HashMap<String, Messages>();
    }
}
