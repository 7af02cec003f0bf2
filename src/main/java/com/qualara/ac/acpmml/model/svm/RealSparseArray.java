/*
 * Holds one support vector in sparse form, where indices and realEntries are parallel lists of
 * positions and values. SVMModel passes both lists to the kernel's sparse evaluate.
 */
package com.qualara.ac.acpmml.model.svm;

import java.io.Serializable;
import java.util.List;

public class RealSparseArray implements Serializable {

	private int n;
	private double defaultValue=0.0;
	private List<Integer> indices;
	private List<Double> realEntries;

	public RealSparseArray() {
	}

	public void setN(int n) {
		this.n = n;
	}

	public void setDefaultValue(double defaultValue) {
		this.defaultValue = defaultValue;
	}

	/**
	 * The sparse dot product in SVMKernelFunImpl walks indices in step with the entries list, so
	 * both lists must be the same length and sorted ascending.
	 */
	public void setIndices(List<Integer> indices) {
		this.indices = indices;
	}

	public void setRealEntries(List<Double> realEntries) {
		this.realEntries = realEntries;
	}
	
	public int getN() {
		return n;
	}

	public double getDefaultValue() {
		return defaultValue;
	}

	public List<Integer> getIndices() {
		return indices;
	}

	public List<Double> getRealEntries() {
		return realEntries;
	}

}
