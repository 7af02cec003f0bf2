package com.qualara.ac.outputcommon.util;

/**
 * Names of the model tables an output document (SPV) holds.
 */
public class OXMLModelDataUtil {

    public enum OXMLTableType {
        EXCLUDED_INPUTS, AUTOREGRESSIVE_COEFFICIENTS, PREDICTION
    }

    private OXMLModelDataUtil() {
    }
}
