/*
 * Wraps one SupportVectors count holder, which is null until setSupportVectors is called.
 */
package com.qualara.ac.output.xmldata.pmml.supportvectormachine;

public class SupportVectorMachine {
    private SupportVectors mSupportVectors;

    public SupportVectors getSupportVectors() {
        return mSupportVectors;
    }

    public void setSupportVectors(SupportVectors supportVectors) {
        this.mSupportVectors = supportVectors;
    }
}
