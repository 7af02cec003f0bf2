/*
 * Holds only an optional description string for a linear kernel, null until set.
 */
package com.qualara.ac.output.xmldata.pmml.supportvectormachine;

public class LinearKernelType {
	private String mDescription;
	
	public void setDescription(String description) {
	    mDescription = description;
	}
	
	public String getDescription() {
	    return mDescription;
	}
}
