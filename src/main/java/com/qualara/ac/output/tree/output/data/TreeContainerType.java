package com.qualara.ac.output.tree.output.data;

import com.qualara.ac.output.base.InputContainer;

/**
 * The inputs of a tree model's outputs.
 */
public enum TreeContainerType implements InputContainer.Container_Type {
	PMML, STATXML, NOTIFICATION
}
