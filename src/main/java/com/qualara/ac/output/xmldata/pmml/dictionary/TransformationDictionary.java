/*
 * Holds the DerivedField list of a PMML transformation dictionary and finds a derived field by
 * exact, case-sensitive name; it returns null when the list is null or no field matches.
 */
package com.qualara.ac.output.xmldata.pmml.dictionary;

import com.qualara.ac.output.xmldata.copyright.Copyright;
import com.qualara.ac.output.xmlhelper.annotation.Path;

import java.util.List;

@Copyright
public class TransformationDictionary {
    private List<DerivedField> derivedFieldList;

    public List<DerivedField> getDerivedFieldList() {
        return derivedFieldList;
    }

    @Path(xpath = "DerivedField")
    public void setDerivedFieldList(List<DerivedField> derivedFieldList) {
        this.derivedFieldList = derivedFieldList;
    }

    /**
     * The derived field named name, or null.
     */
    public DerivedField getDerivedField(String name) {
        if (derivedFieldList != null) {
            for (DerivedField field : derivedFieldList) {
                // Calling equals on the argument means a null name throws NullPointerException
                // once the list has an entry, while fields with a null name are skipped; the first
                // match wins.
                if (name.equals(field.getName()))
                    return field;
            }
        }
        return null;
    }
}
