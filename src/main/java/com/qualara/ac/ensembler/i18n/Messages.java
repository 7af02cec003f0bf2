package com.qualara.ac.ensembler.i18n;

import com.qualara.utilities.i18n.LocMsgId;

import java.util.HashMap;

/**
 * Message ids of the ensembler. The texts are in the bundle named after this class.
 */
public enum Messages implements LocMsgId {
    /** The reference PMML or the reference StatXML container is missing. */
    REFERENCE_MODELS_NOT_FOUND("AEQFC3580E", "400"),
    /** No base PMML container or no base StatXML container was given. */
    ENSEMBLING_MODELS_NOT_FOUND("AEQFC3581E", "400"),
    /** Unexpected internal failure. */
    INTERNAL_ERROR_OCCURED("AEQFC3582E", "500"),
    /** Reading or writing a container failed. */
    IO_ERROR_OCCURED("AEQFC3583E", "500"),
    /** A model container ({0}) holds no readable document of the expected kind ({1}). */
    INVALID_MODEL_CONTAINER("AEQFC3584E", "400"),
    /** A base model ({0}) predicts another target ({1}) than the reference model ({2}). */
    TARGET_MISMATCH("AEQFC3585E", "400"),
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
