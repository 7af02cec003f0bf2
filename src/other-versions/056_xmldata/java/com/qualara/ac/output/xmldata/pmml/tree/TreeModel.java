/*
 * Holds a PMML tree model: its function and algorithm names, its mining schema and one Node. Each
 * member is a plain field with a getter and setter, and nothing is derived or checked, so any
 * member that is not set stays null.
 */
package com.qualara.ac.output.xmldata.pmml.tree;

import com.qualara.ac.output.xmldata.copyright.Copyright;
import com.qualara.ac.output.xmldata.pmml.common.MiningSchema;

@Copyright
public class TreeModel {

    private String functionName;
    private String algorithmName;
    private MiningSchema miningSchema;
    private Node node;

    public String getFunctionName() {
        return functionName;
    }

    public void setFunctionName(final String pFunction) {
        this.functionName = pFunction;
    }

    public String getAlgorithmName() {
        return algorithmName;
    }

    public void setAlgorithmName(final String pAlgorithmName) {
        this.algorithmName = pAlgorithmName;
    }

    public MiningSchema getMiningSchema() {
        return miningSchema;
    }

    public void setMiningSchema(final MiningSchema pMiningSchema) {
        this.miningSchema = pMiningSchema;
    }

    public Node getNode() {
        return node;
    }

    public void setNode(final Node node) {
        this.node = node;
    }

}
