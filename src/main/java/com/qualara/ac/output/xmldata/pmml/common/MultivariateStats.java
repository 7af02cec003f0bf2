/*
 * Wraps the list of MultivariateStat entries that ModelStats.getMultivariateStat searches by name;
 * the list field has package access and is null until setMultivariateStatList runs.
 */
package com.qualara.ac.output.xmldata.pmml.common;

import java.util.List;

public class MultivariateStats {
    List<MultivariateStat> multivariateStatList;

    public MultivariateStats() {
    }

    /**
     * @return the multivariateStatList
     */
    public List<MultivariateStat> getMultivariateStatList() {
        return multivariateStatList;
    }

    /**
     * @param multivariateStatList
     */
    public void setMultivariateStatList(List<MultivariateStat> multivariateStatList) {
        this.multivariateStatList = multivariateStatList;
    }
}
