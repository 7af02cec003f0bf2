/*
 * Holds the Targets section under the root SimuEvalXML object; it is null until set.
 */
package com.qualara.ac.output.xmldata.simuevalxml;

/**
 * SimuEvalXML/Models class
 * 
 */
public class Models {
	private Targets mTargets;
	
	public void setTargets(Targets targets){
		mTargets = targets;
	}
	
	public Targets getTargets(){
		return mTargets;
	}
}
