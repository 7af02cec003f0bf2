/*
 * Holds a radial basis kernel's description and gamma. Both stay null until set, so callers should
 * check gamma before unboxing it.
 */
package com.qualara.ac.output.xmldata.pmml.supportvectormachine;

public class RadialBasisKernelType {
	private String mDescription;
	private Double mGamma;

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
	    mGamma = gamma;
	}
}
