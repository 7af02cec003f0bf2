/*
 * Records two counts, attributes and support vectors. Setters take a primitive int and autobox it,
 * so a set value is never null, but the Integer getters return null before any setter runs.
 */
package com.qualara.ac.output.xmldata.pmml.supportvectormachine;

public class SupportVectors {

    /* attribute */
    private Integer mNumberOfAttributes;
    private Integer mNumberOfSupportVectors;
    
    /* Getter And Setter */
    public void setNumberOfAttributes(int num) {
        mNumberOfAttributes = num;
    }
    
    public Integer getNumberOfAttributes() {
        return mNumberOfAttributes;
    }
    
    public void setNumberOfSupportVectors(int num) {
        mNumberOfSupportVectors = num;
    }
    
    public Integer getNumberOfSupportVectors() {
        return mNumberOfSupportVectors;
    }
}
