/*
 * Holds one machine's weights, one per support vector, and the absoluteValue that SVMModel adds to
 * the weighted kernel sum as a constant term.
 */
package com.qualara.ac.acpmml.model.svm;

import java.io.Serializable;
import java.util.List;

public class Coefficients implements Serializable {

	
	public Coefficients(int numberOfCoefficients,
			double absoluteValue, List<Double> coeValues)
	{
		// numberOfCoefficients, not the list size, sets how many support vectors SVMModel's sparse
		// scoring loop visits.
		this.numberOfCoefficients=numberOfCoefficients;
		this.absoluteValue=absoluteValue;
		this.coeValues=coeValues;
	}
	

	public int getNumberOfCoefficients() {
		return numberOfCoefficients;
	}



	public double getAbsoluteValue() {
		return absoluteValue;
	}



	public List<Double> getCoeValues() {
		return coeValues;
	}



	private int numberOfCoefficients;
	private double absoluteValue=0.0;
	private List<Double> coeValues;
}
