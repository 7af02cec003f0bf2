/*
 * Holds a sigmoid kernel's description, gamma and coef0, the same shape as the polynomial kernel
 * holder minus degree. Every field is null until its setter runs, so unboxing an unset Double
 * throws NullPointerException.
 */
package com.qualara.ac.output.xmldata.pmml.supportvectormachine;

public class SigmoidKernelType {
	private String mDescription;
    private Double mGamma;
    private Double mCoef0;
    
    public void setDescription(String description) {
        mDescription = description;
    }
    
    public String getDescription() {
        return mDescription;
    }

    public Double getGamma() {
        return mGamma;
    }

    public void setGamma(Double gamma) {
        this.mGamma = gamma;
    }

    public Double getCoef0() {
        return mCoef0;
    }

    public void setCoef0(Double coef0) {
        this.mCoef0 = coef0;
    }
}
