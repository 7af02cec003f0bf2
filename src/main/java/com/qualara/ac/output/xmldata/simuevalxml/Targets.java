/*
 * Keeps categorical and continuous targets in two separate lists; each list is stored as the given
 * reference, and either stays null when never set.
 */
package com.qualara.ac.output.xmldata.simuevalxml;

import java.util.List;

/**
 * SimuEvalXML/Models/Targets class
 * 
 */
public class Targets {
	private List<CategoricalTarget> mTargetList;
	private List<ContinuousTarget> mContTargetList;
	
	public void setCategoricalTarget(List<CategoricalTarget> catTargets){
		mTargetList = catTargets;
	}
	
	public List<CategoricalTarget> getCategoricalTarget(){
		return mTargetList;
	}
	
	public void setContinuousTarget(List<ContinuousTarget> contTargets){
		mContTargetList = contTargets;
	}
	
	public List<ContinuousTarget> getContinuousTarget(){
		return mContTargetList;
	}
	
}
