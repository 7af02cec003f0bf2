package com.qualara.ac.acpmml.base;

import java.text.DecimalFormat;

public class ScoreLocMsgUtils {
    /**
     * Resource bundle name.
     * 
     * It points to the location where translation message will be reside.
     */
    public static final String SCORING_RESOURCE_BUNDLE = "com.qualara.ac.acpmml.i18n.Messages";

    /************************************************************************
     * Format of code used to pick out translation message.
     * 
     * Format: $signature + $code
     * + $code:
     * format of code used to pick out corresponding message
     * + $signature:
     * plug-in name + message type
     * plug-in name: AEQSC
     * message type: E(rror), W(arning), I(nformation)
     ***********************************************************************/
    private static final DecimalFormat formatter = new DecimalFormat("0000");
    private static final String SC_MESSAGE_PREFIX = "AEQSC";
    private static final String ERROR_SUFFIX = "E";
    private static final String WARNING_SUFFIX = "W";
    private static final String INFO_SUFFIX = "I";
    
    /**
     * Generate error message key.
     * 
     * @param code integer value corresponding to a particular message
     * @return translation message key in pmml
     */
    public static String mapCode2ErrorKey(int code) {
        // Example: code 3 gives "AEQSC0003E". The pattern pads to at least four digits, so 12345
        // gives "AEQSC12345E" and -3 gives "AEQSC-0003E".
        return (SC_MESSAGE_PREFIX + formatter.format(code) + ERROR_SUFFIX);
    }
    
    /**
     * Generate warning message key
     * 
     * @param code integer value corresponding to a particular message
     * @return translation message key in PMML
     */
    public static String mapCode2WarningKey(int code) {
        return (SC_MESSAGE_PREFIX + formatter.format(code) + WARNING_SUFFIX);
    }
    
    /**
     * Generate information message key
     * 
     * @param code integer value corresponding to a particular message
     * @return translation message key in PMML
     */
    public static String mapCode2InfoKey(int code) {
        return (SC_MESSAGE_PREFIX + formatter.format(code) + INFO_SUFFIX);
    }

    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }
}
