/*
 * Wraps the list of Histogram objects for a categorical target, storing and returning the caller's
 * list reference as is.
 */
package com.qualara.ac.output.xmldata.simuevalxml;

import java.util.List;

/**
 * SimuEvalXML/Models/Targets/CategoricalTarget/Histograms class
 * 
 */
public class Histograms {
	private List<Histogram> mHistograms;
	
	public void setHistogramList(List<Histogram> histos){
		mHistograms=histos;
	}
	
	public List<Histogram> getHistogramList(){
		return mHistograms;
	}
}
