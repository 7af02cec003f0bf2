package com.qualara.ac.output.xmldata.pmml.cluster;

import com.qualara.ac.output.xmldata.copyright.Copyright;
import com.qualara.ac.output.xmldata.pmml.common.Array;

import java.util.Arrays;
import java.util.List;

@Copyright
public class ClassLabels {
    private Array array;

    public Array getArray() {
        return array;
    }

    public void setArray(Array array) {
        this.array = array;
    }

    /**
     * The labels as written, quotes kept: "\"Yes\" \"No\"" gives "\"Yes\"" and "\"No\"". Null without an
     * array.
     */
    public List<String> getList() {
        if (array == null || array.getArrayContent() == null)
            return null;
        return Arrays.asList(array.asStringArray());
    }
}
