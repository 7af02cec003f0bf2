package com.qualara.ac.outputcommon.data;

import com.qualara.ac.output.base.InputContainer;

/**
 * The inputs of a model's outputs.
 */
public enum ContainerType implements InputContainer.Container_Type {
    PMML, STATXML, NOTIFICATION, SPV
}
