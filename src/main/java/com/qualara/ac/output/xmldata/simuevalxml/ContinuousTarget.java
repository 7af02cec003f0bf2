/*
 * Holds the results for one continuous target: name, iteration, case count, a histogram and its
 * correlations, each through a plain setter and getter with no checks.
 */
package com.qualara.ac.output.xmldata.simuevalxml;

/**
 * SimuEvalXML/Models/Targets/ContinuousTarget class
 * 
 */
public class ContinuousTarget {
	private String mName;
	private Integer mIteration;
	private Integer mCaseCount;
	/**
	 * Unlike CategoricalTarget, which keeps a Histograms container, a continuous target carries a
	 * single Histogram directly.
	 */
	private Histogram mHistogram;
	private Correlations mCorrelations;
	
	public void setName(String name){
		mName = name;
	}
	
	public String getName(){
		return mName;
	}

	public void setIteration(Integer iteration){
		mIteration = iteration;
	}
	
	public Integer getIteration(){
		return mIteration;
	}

	public void setCaseCount(Integer caseCount){
		mCaseCount = caseCount;
	}
	
	public Integer getCaseCount(){
		return mCaseCount;
	}
	
	public void setHistogram(Histogram histos){
		mHistogram = histos;
	}
	
	public Histogram getHistogram(){
		return mHistogram;
	}

	public void setCorrelations(Correlations corr){
		mCorrelations = corr;
	}
	
	public Correlations getCorrelations(){
		return mCorrelations;
	}		
}
