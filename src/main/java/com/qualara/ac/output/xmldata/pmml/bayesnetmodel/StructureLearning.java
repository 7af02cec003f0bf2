/*
 * Keeps four settings: a test name, a maximum condition count, a network type and a tolerance.
 * They are boxed values with no defaults or range checks, so each one is null until set.
 */
package com.qualara.ac.output.xmldata.pmml.bayesnetmodel;

public class StructureLearning {
    private String independenceTest;
    private Integer maxCondition;
    private String networkType;
    private Double tolerance;

    public String getIndependenceTest() {
        return independenceTest;
    }

    public void setIndependenceTest(final String independenceTest) {
        this.independenceTest = independenceTest;
    }

    public Integer getMaxCondition() {
        return maxCondition;
    }

    /**
     * Zero or negative counts are accepted unchanged.
     */
    public void setMaxCondition(final Integer maxCondition) {
        this.maxCondition = maxCondition;
    }

    public String getNetworkType() {
        return networkType;
    }

    public void setNetworkType(final String networkType) {
        this.networkType = networkType;
    }

    public Double getTolerance() {
        return tolerance;
    }

    /**
     * Any Double, including a negative value or NaN, is stored unchanged.
     */
    public void setTolerance(final Double tolerance) {
        this.tolerance = tolerance;
    }
}
