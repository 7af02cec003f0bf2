package com.qualara.ac.output.xmldata.pmml.cluster;

import com.qualara.ac.output.xmldata.copyright.Copyright;
import com.qualara.ac.output.xmlhelper.annotation.Path;

/**
 * A cluster of a clustering model; size is its number of training records.
 */
@Copyright
public class Cluster {
    private String clusterName;
    private Integer size;

    public String getClusterName() {
        return clusterName;
    }

    @Path(xpath = "@name")
    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }
}
