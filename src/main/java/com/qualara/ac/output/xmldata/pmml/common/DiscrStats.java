/*
 * Holds the Array children of a PMML DiscrStats element as one list, null until set.
 */
package com.qualara.ac.output.xmldata.pmml.common;

import com.qualara.ac.output.xmldata.copyright.Copyright;
import com.qualara.ac.output.xmldata.pmml.common.Array;
import com.qualara.ac.output.xmlhelper.annotation.Path;

import java.util.List;

@Copyright
public class DiscrStats {
    private List<Array> arrayList;

    public List<Array> getArrayList() {
        return arrayList;
    }

    /**
     * The xpath names the Array child elements this list is set from.
     */
    @Path(xpath = "Array")
    public void setArrayList(List<Array> arrayList) {
        this.arrayList = arrayList;
    }
}
