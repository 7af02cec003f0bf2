package com.qualara.ac.output.xmldata.simuevalxml;

import com.qualara.ac.output.xmldata.statxml.common.Array;

import java.util.List;

/**
 * SimuEvalXML/Models/Targets/CategoricalTarget/Histogram/OutlierBins class
 * 
 */
public class OutlierBins {
	private List<Array> mArrays;
	
	public void setArrayList(List<Array> arr){
		mArrays = arr;
	}
	
	public List<Array> getArrays(){
		return mArrays;
	}
	
	/**
	 * get array by specified name, if not found, return null
	 * @param name  array name
	 * @return a <code>com.qualara.ac.output.xmldata.statxml.common.Array</code> instance, or null
	 */
	public Array getArrayByName(String name){
		Array result = null;
		
		// A null or empty list gives null. The first array whose name equals the argument wins,
		// and a null argument never matches.
		if(mArrays != null && mArrays.size() > 0){
			for(Array arr : mArrays){
				if(arr.getName().equals(name)){
					result = arr;
					break;
				}
			}
		}
		return result;
	}
}
