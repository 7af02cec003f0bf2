package com.qualara.ac.paramregresmodel.output;

import com.qualara.ac.acmetadata.VarList;

import java.util.ArrayList;
import java.util.List;

/**
 * Small helpers of the parametric regression exporters.
 */
public final class PRMXMLHelper {

    private PRMXMLHelper() {
    }

    /**
     * The names of the variables at the given indexes, in their order; empty for none.
     */
    public static List<String> toFieldNames(VarList varList, int[] fieldIndexes) {
        List<String> names = new ArrayList<String>();
        if (fieldIndexes != null) {
            for (int index : fieldIndexes) {
                names.add(varList.getVar(index).getName());
            }
        }
        return names;
    }
}
