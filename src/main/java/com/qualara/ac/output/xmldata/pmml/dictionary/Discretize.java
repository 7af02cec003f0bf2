/*
 * Bean that pairs the name of a continuous source field with its ordered DiscretizeBin list;
 * BinValue reads field as the binned variable and uses the position of a bin to tell whether it is
 * the first one.
 */
package com.qualara.ac.output.xmldata.pmml.dictionary;

import com.qualara.ac.output.xmldata.copyright.Copyright;
import com.qualara.ac.output.xmlhelper.annotation.Path;

import java.util.List;

/**
 * Maps the intervals of a continuous field to bin values.
 */
@Copyright
public class Discretize {
    private String field;
    private List<DiscretizeBin> discretizeBinList;

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public List<DiscretizeBin> getDiscretizeBinList() {
        return discretizeBinList;
    }

    /**
     * Order matters here, because BinValue treats index 0 as the first bin.
     */
    @Path(xpath = "DiscretizeBin")
    public void setDiscretizeBinList(List<DiscretizeBin> discretizeBinList) {
        this.discretizeBinList = discretizeBinList;
    }
}
