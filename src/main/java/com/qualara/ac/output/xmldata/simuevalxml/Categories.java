/*
 * Pairs a count of missed cases with the list of Category entries for a categorical target; the
 * list is stored and returned as the same reference.
 */
package com.qualara.ac.output.xmldata.simuevalxml;

import java.util.List;

/**
 * SimuEvalXML/Models/Targets/CategoricalTarget/Categories class
 * 
 */
public class Categories {
	private Integer mMissedCaseCount;
	private List<Category> mCategories;
	
	public void setMissedCaseCount(Integer count){
		mMissedCaseCount = count;
	}
	
	public Integer getMissedCaseCount(){
		return mMissedCaseCount;
	}
	
	public void setCategoryList(List<Category> categories){
		mCategories=categories;
	}
	
	public List<Category> getCategories(){
		return mCategories;
	}
}
