/*
 * Bean for a general regression parameter: name, label and a boxed Double reference point, which
 * stays null unless set, so it must be checked before unboxing.
 */
package com.qualara.ac.output.xmldata.pmml.generalregression;

import com.qualara.ac.output.xmldata.copyright.Copyright;

@Copyright
public class Parameter {
    private String name;
    private String label;
    private Double referencePoint;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Double getReferencePoint() {
        return referencePoint;
    }

    public void setReferencePoint(Double referencePoint) {
        this.referencePoint = referencePoint;
    }
}
