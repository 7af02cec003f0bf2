/*
 * Groups correlation data under a name as a list of Array objects from the pmml common package;
 * the name and list are kept as given.
 */
package com.qualara.ac.output.xmldata.simuevalxml;

import com.qualara.ac.output.xmldata.pmml.common.Array;

import java.util.List;

/**
 * SimuEvalXML/Models/Targets/CategoricalTarget/Correlations class
 * 
 */
public class Correlations {
	private String mName;
	private List<Array> mArrays;
	
	public void setName(String name){
		mName = name;
	}
	
	public String getName(){
		return mName;
	}
	
	public void setArrayList(List<Array> arr){
		mArrays = arr;
	}
	
	public List<Array> getArrays(){
		return mArrays;
	}
}
