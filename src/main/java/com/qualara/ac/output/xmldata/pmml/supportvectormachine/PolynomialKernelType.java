/*
 * Holds a polynomial kernel's description and its gamma, coef0 and degree as boxed Doubles. Each
 * field stays null until its setter is called, so readers must handle absent values before
 * unboxing. Degree is stored as a Double, not an integer.
 */
package com.qualara.ac.output.xmldata.pmml.supportvectormachine;

public class PolynomialKernelType {
	private String mDescription;
	private Double mGamma;
	private Double mCoef0;
	private Double mDegree;
	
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

    public Double getDegree() {
        return mDegree;
    }

    public void setDegree(Double degree) {
        this.mDegree = degree;
    }
}
