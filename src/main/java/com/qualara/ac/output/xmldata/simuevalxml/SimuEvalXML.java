/*
 * Root object holding the Models tree alongside a separate string; the two are set and read
 * independently, with nothing linking them.
 */
package com.qualara.ac.output.xmldata.simuevalxml;

/**
 * SimuEvalXML class
 * 
 */
public class SimuEvalXML {
	private Models mModels;
	private String mSimuEvalXMLStr;
	
	public void setModels(Models models){
		mModels = models;
	}
	
	public Models getModels(){
		return mModels;
	}
	
	public void setSimuEvalXML(String str){
		mSimuEvalXMLStr=str;
	}
	
	public String getSimuEvalXMLStr(){
		return mSimuEvalXMLStr;
	}
}
