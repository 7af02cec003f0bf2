/*
 * Describes which support vectors a machine uses. vectorIndices holds positions into the vector
 * dictionary's instance list, and entry k pairs with coefficient k in SVMModel's sparse scoring
 * loop.
 */
package com.qualara.ac.acpmml.model.svm;

import java.io.Serializable;
import java.util.List;

public class SupportVectors implements Serializable{
	
	/**
	 * The lists are stored as passed, so later changes through another reference show up here.
	 */
	public SupportVectors(int numberOfSupportVectors, int numberOfAttributes,
			List<String> vectorIDList, List<Integer> vectorIndices) {
		this.numberOfSupportVectors = numberOfSupportVectors;
		this.numberOfAttributes = numberOfAttributes;
		this.vectorIDList = vectorIDList;
		this.vectorIndices = vectorIndices;
	}
	
	public int getNumberOfSupportVectors() {
		return numberOfSupportVectors;
	}
	public int getNumberOfAttributes() {
		return numberOfAttributes;
	}

	public List<String> getVectorIDList() {
		return vectorIDList;
	}
	/**
	 * Entries are indices into VectorDictionary's instance list rather than ids. An index outside
	 * that list fails when SVMModel looks up the support vector.
	 */
	public List<Integer> getVectorIndices() {
		return vectorIndices;
	}
	
	private int numberOfSupportVectors;
	private int numberOfAttributes;
	private List<String> vectorIDList;
	private List<Integer> vectorIndices;
	
	

}
