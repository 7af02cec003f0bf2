/*
 * Defines the localized message identifiers for this component, each bound to a fixed message
 * code. Each constant registers itself in a shared code-to-constant map while it is constructed,
 * so `fromCode` can find a constant from its code string. The resource bundle is named after the
 * enum class itself.
 */
package com.qualara.ac.sdp.i18n;

import com.qualara.utilities.i18n.LocMsgId;

import java.util.HashMap;

public enum Messages implements LocMsgId
{
    NULL_INPUT_FIELD("AEQDE1001E"),
    NULL_TARGET_FIELD("AEQDE1002E"),
    LIST_FIELD_CANNOT_BE_TARGET("AEQDE1003E"),
    DUPLICATE_FIELD_NAMES("AEQDE1004W"),
    INVALID_ANALYSIS_METHOD("AEQDE1005E"),
    CLONE_NOT_SUPPORTED("AEQDE1006E"),
    DUPLICATE_FIELD_PAIRS("AEQDE1007W"),
    NULL_INPUT_FIELD_FOR_TARGET("AEQDE1008E"),
    UNSUPPORT_LIST_FIELD("AEQDE1009E"),
    NULL_CONTAINER("AEQDE1010E"),
    INVALID_MAP_FIELD("AEQDE1011E"),
    INVALID_ENFORCED_FIELD("AEQDE1012E"),
    LIST_LENGTH_NOT_AVAILABLE("AEQDE1013E"),
    FIELD_VALUE_NOT_AVAILABLE("AEQDE1014E"),
    SUBFIELD_NOT_AVAILABLE("AEQDE1015E"),    
    MEAN_OR_STDDEV_MISSING("AEQDE1016E");
    
    public static final String COPYRIGHT = "Example Company Confidential OCO Source Materials Example Company Products: "
        + "Analytic Engine (C) Copyright Example Company 2014 The source code for this program is not published "
        + "or otherwise divested of its trade secrets, irrespective of what has been deposited with the "
        + "U.S. Copyright Office." ;

    private static final class CodesCache 
    {
        /**
         * This map sits in a nested holder class so that it exists before any enum constructor
         * runs. Enum static fields are initialized only after all the constants, so a map declared
         * directly on the enum would still be null when the constructor writes to it.
         */
        static HashMap<String, Messages> code2Enum = new HashMap<String, Messages>();
    }

    private String code;
    private String subCode;

    private Messages(String code) 
    {
        // Every constant declared above uses this constructor, so each of them has a null
        // sub-code.
        this(code, null);
    }

    private Messages(String code, String subCode)
    {
        this.code = code;
        this.subCode = subCode;

        // Update the codes cache with new code/enumeration pair 
        CodesCache.code2Enum.put(code, this);
    }

    public String getCode() 
    {
        return code;
    }

    public String getSubCode() 
    {
        return subCode;
    }

    public String getBundleName() 
    {
        // The bundle name is the enum's fully qualified class name.
        return this.getClass().getName();
    }

    public static Messages fromCode(String code)
    {
        // An unregistered or null code returns null rather than throwing.
        Messages msgId = CodesCache.code2Enum.get(code);

        return msgId;
    }
}
