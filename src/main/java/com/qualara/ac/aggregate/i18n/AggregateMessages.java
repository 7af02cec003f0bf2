/*
 * Enumerates the localized error message ids of the aggregate module. Each constant carries a
 * message code and a sub-code, either "400" or "500". Every constant registers itself in a
 * code-to-constant map as it is constructed, so fromCode can map a code back to its constant. The
 * bundle name is the enum's own class name.
 */
package com.qualara.ac.aggregate.i18n;

import com.qualara.utilities.i18n.LocMsgId;

import java.util.HashMap;

public enum AggregateMessages implements LocMsgId
{
    INVALID_PARAMETER                               ("AEQFC3640E", "400"),
    INTERNAL_ERROR_OCCURED                          ("AEQFC3641E", "500"),
    INVALID_FUNCTION_NAME                           ("AEQFC3642E", "400"),
    INVALID_INPUT_FIELD_NAME                        ("AEQFC3643E", "400"),
    INVALID_FREQUENCY_FIELD_NAME                    ("AEQFC3644E", "400"),
    INVALID_INPUT_FIELD_NAME_FOR_FUNCTION           ("AEQFC3645E", "400"),
    INVALID_INPUT_DATA_MODEL                        ("AEQFC3646E", "400"),
    INVALID_INPUT_STORAGE                           ("AEQFC3647E", "400"),
    INVALID_INPUT_MEASURE                           ("AEQFC3648E", "400"),
    MAXIMUM_NUMBER_OF_CATEGORIES_EXCEEDED           ("AEQFC3649E", "400"),
    MUST_SPECIFY_CENTILE_PARAMETER                  ("AEQFC3650E", "400"),

    ;  // end of list
    
    public static final String COPYRIGHT = "" +
            "Example Analytics Confidential " +
            "OCO Source Materials " +
            "Example Analytics SPSS Products: Analytic Server " +
            "(C) Copyright Example Analytics 2012 " +
            "The source code for this program is not published " +
            "or otherwise divested of its trade secrets, " +
            "irrespective of what has been deposited with the " +
            "U.S. Copyright Office.";

    private String code;
    private String subCode;

    /**
     * The map sits in a nested holder class because an enum constructor may not read the enum's
     * own non-constant static fields. The holder is initialized on first use from the constructor,
     * which runs before any constant is registered.
     */
    private static final class CodesCache {
        static HashMap<String, AggregateMessages> code2Enum = new HashMap<String, AggregateMessages>();
    }

    /**
     * Gives a null sub-code.
     */
    private AggregateMessages(String code)
    {
        this(code, null);
    }

    private AggregateMessages(String code, String subCode)
    {
        this.code = code;
        this.subCode = subCode;
        // Two constants with the same code would leave only the later one in the map. Every code
        // listed here is distinct.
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
        return this.getClass().getName();
    }

    /**
     * Returns null when the code belongs to no constant.
     */
    public static AggregateMessages fromCode(String code)
    {
        AggregateMessages msgId = CodesCache.code2Enum.get(code);
        return msgId;
    }
}
