/*
 * Holds the shared support vector data for the model. vectorFields fixes the order and meaning of
 * case-vector positions, and the vector instance list stores each support vector's sparse values.
 * SVMModel reads the fields to build the case vector and looks up instances by the indices in
 * SupportVectors.
 */
package com.qualara.ac.acpmml.model.svm;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class VectorDictionary implements Serializable {

	/**
	 * The map is returned directly rather than copied, so callers fill or read it in place. Being
	 * a TreeMap, it iterates ids in sorted order.
	 */
	public Map<String, Integer> getId2Index() {
		return id2Index;
	}

	public int getNumberOfvectors() {
		return numberOfvectors;
	}

	public void setNumberOfvectors(int numberOfvectors) {
		this.numberOfvectors = numberOfvectors;
	}

	public VectorFields getVectorFields() {
		return vectorFields;
	}

	public void setVectorFields(VectorFields vectorFields) {
		this.vectorFields = vectorFields;
	}

	/**
	 * The list is addressed by the integer support vector indices, not by id, so its order must
	 * match those indices.
	 */
	public List<VectorInstance> getVectorInstance() {
		return this.vectorInstanceList;
	}
	
	public void setVectorInstance(List<VectorInstance> vectorInstanceList) {
		this.vectorInstanceList = vectorInstanceList;
	}
	private int numberOfvectors;
	private VectorFields vectorFields;
	private List<VectorInstance> vectorInstanceList;
	/**
	 * This map starts empty.
	 */
	private Map<String, Integer> id2Index = new TreeMap<String, Integer>();
}
