package com.qualara.ae.spark.io.i18n;

import com.qualara.utilities.i18n.LocMsgId;

import java.util.HashMap;

/**
 * Message enum of this package
 *
 */
public enum Messages implements LocMsgId {
    /* Messages */
	NO_SUPPORT_OUTPUT_FORMAT ("AEQAE5006E", "500"),	
	

	;

	public static final String COPYRIGHT =  "Example Corp Confidential OCO Source Materials Example Corp Products: Analytic Server (C) Copyright Example Corp. 2012 The source code for this program is not published or otherwise divested of its trade secrets, irrespective of what has been deposited with the U.S. Copyright Office." ;
	
    private String code;
    private String subCode;

    /**
     * Cache static variable to contain all the enum values
     */
    private static final class CodesCache {
        /**
         * Held in a nested class because an enum constructor may not read the enum's own static
         * fields, which are not yet set while the constants are built; this class is initialized
         * on first use, before the first put.
         */
        static HashMap<String, Messages> code2Enum = new HashMap<String, Messages>();
    }

    /**
     * Constructor for the message id
     *
     * @param code    the code associate with this message
     */
    private Messages(String code) {
        this(code, null);
    }

    /**
     * Constructor for the message id
     *
     * @param code    the code associate with this message
     * @param subCode the sub code associate with this message
     */
    private Messages(String code, String subCode) {
        this.code = code;
        this.subCode = subCode;
        // A duplicate code replaces the earlier constant here, so fromCode returns whichever
        // constant is declared last.
        CodesCache.code2Enum.put(code, this);

    }

    /**
     * @return the LocMessage's code
     */
    public String getCode() {
        return code;
    }

    /**
     * @return the Sub Code for this messages.
     */
    public String getSubCode() {
        return subCode;
    }

    /**
     * Get the name of the properties bundle including this message
     *
     * @return the class name of this enum, used as the bundle name
     */
    public String getBundleName() {
    	// No constant has a body, so this is always this enum's own class name.
    	return this.getClass().getName();
    }

    /**
     * Retrieve an enum object based on its code value.
     *
     * @param code    The code value of the enum message id.
     *
     * @return Messages The enum object that was found with the given code, or null if none.
     */
    public static Messages fromCode(String code) {
        // Returns null for an unknown code.
        Messages msgId = CodesCache.code2Enum.get(code);
        return msgId;
    }

}
