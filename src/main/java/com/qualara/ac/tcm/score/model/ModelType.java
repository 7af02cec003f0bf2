package com.qualara.ac.tcm.score.model;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;

/**
 * The kind of a model in a TCMXML entry (its algorithmName): a temporal causal model of a target
 * or an autoregressive model of a series that is no target.
 */
public enum ModelType {

    TCM,
    AR;

    /**
     * The model type of an algorithm name; any other name is a settings error.
     */
    public static ModelType fromString(String value) {
        for (ModelType type : values()) {
            if (type.toString().equals(value)) {
                return type;
            }
        }
        throw new ACException(ACMessages.SETTINGS_ERROR);
    }
}
