/*
 * Holds a list of ConditionalTable entries under the property name conditionalList.
 */
package com.qualara.ac.output.xmldata.pmml.bayesnetmodel;

import java.util.List;

public class ConditionalTables {
    /**
     * This field has package access, so classes in the same package can read it directly.
     */
    List<ConditionalTable> conditionalTableList;

    public List<ConditionalTable> getConditionalList() {
        return conditionalTableList;
    }

    public void setConditionalList(List<ConditionalTable> conditionalList) {
        this.conditionalTableList = conditionalList;
    }
}
