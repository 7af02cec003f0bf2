/*
 * Holds one category value of a categorical target together with the number of cases counted for
 * it; both fields are null until set.
 */
package com.qualara.ac.output.xmldata.simuevalxml;

/**
 * SimuEvalXML/Models/Targets/CategoricalTarget/Categories/Category class
 * 
 */
public class Category {
	private String mValue;
	private Integer mCaseCount;
	
	public void setValue(String value){
		mValue = value;
	}
	
	public String getValue(){
		return mValue;
	}
	
	public void setCaseCount(Integer caseCount){
		mCaseCount = caseCount;
	}
	
	public Integer getCaseCount(){
		return mCaseCount;
	}
}
