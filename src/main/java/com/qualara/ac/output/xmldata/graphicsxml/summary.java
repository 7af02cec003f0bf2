/*
 * Holds the list of metaData entries that gplGraph keeps as its summary data.
 */
package com.qualara.ac.output.xmldata.graphicsxml;

import java.util.List;

public class summary {
    private List<metaData> metaDataList;

    public List<metaData> getMetaDataList() {
        return metaDataList;
    }

    public void setMetaDataList(List<metaData> metaDataList) {
        this.metaDataList = metaDataList;
    }
}
