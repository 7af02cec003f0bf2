package com.qualara.ac.outputcommon.model;

/**
 * A model whose outputs read two inputs, its PMML and its StatXML.
 */
public abstract class AbstractOutputModelTwoInputs extends AbstractOutputModel {
}
