/*
 * Holds the results for one categorical target: its name, iteration and case count, plus nested
 * Categories, Histograms and Correlations objects, each set and read through a plain setter and
 * getter with no checks.
 */
package com.qualara.ac.output.xmldata.simuevalxml;

/**
 * SimuEvalXML/Models/Targets/CategoricalTarget class
 * 
 */
public class CategoricalTarget {
	private String mName;
	/**
	 * Boxed Integer, like the case count below, so an unset value is null and unboxing it into an
	 * int throws a NullPointerException.
	 */
	private Integer mIteration;
	private Integer mCaseCount;
	private Categories mCategories;
	private Histograms mHistograms;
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
	
	public void setCategories(Categories cats){
		mCategories = cats;
	}
	
	public Categories getCategories(){
		return mCategories;
	}
	
	public void setHistograms(Histograms histos){
		mHistograms = histos;
	}
	
	public Histograms getHistograms(){
		return mHistograms;
	}

	public void setCorrelations(Correlations corr){
		mCorrelations = corr;
	}
	
	public Correlations getCorrelations(){
		return mCorrelations;
	}	
}
