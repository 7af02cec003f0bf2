/*
 * Holds the summary of a pair of scale variables: a weight, the mean and variance of each, their
 * covariance and Pearson correlation, a missing cross table and two t-test results. Scalar fields
 * start as the MissingValue marker and object fields as null, so an instance that was never filled
 * reports missing values. readObject refills an instance from the exact field order that
 * writeObject emits. getMirroredObject builds a copy that describes the pair with the two
 * variables swapped.
 */
package com.qualara.ac.descriptives.statistics.bivariate;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.descriptives.base.Mirrorable;
import com.qualara.ac.descriptives.statistics.test.TTest;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ScaBivStat implements ACSerializable, Mirrorable {
	
	private static final long serialVersionUID = 8968722407195773643L;
	
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	/**
	 * Starting at the missing marker rather than 0.0 keeps an unfilled value from passing for a
	 * computed zero.
	 */
	protected double weight = MissingValue.getMissing();
	protected double firstMean = MissingValue.getMissing();
	protected double secondMean= MissingValue.getMissing();
	protected double firstVariance= MissingValue.getMissing();
	protected double secondVariance= MissingValue.getMissing();
	protected double covariance= MissingValue.getMissing();
	/**
	 * Starts null, which getMirroredObject checks before mirroring.
	 */
	protected MissingCrossTable missTable;
	protected double pearsonR = MissingValue.getMissing();
	protected TTest fisherTransT = null;
	protected TTest pairSamT = null;
	
	public void writeObject(DataOutput dataOutput) throws IOException {
		// Six doubles, then the cross table, the correlation and the two tests make up the stream
		// format. readObject must read them in the same order and with the same types, so a new
		// field needs matching changes in both methods.
		dataOutput.writeDouble(weight);
		dataOutput.writeDouble(firstMean);
		dataOutput.writeDouble(secondMean);
		dataOutput.writeDouble(firstVariance);
		dataOutput.writeDouble(secondVariance);
		dataOutput.writeDouble(covariance);
		// Nested objects are written with their class through ACSerializationUtils, and readObject
		// reads them back the same way.
		ACSerializationUtils.writeObject(MissingCrossTable.class, missTable, dataOutput);
		dataOutput.writeDouble(pearsonR);
		ACSerializationUtils.writeObject(TTest.class, fisherTransT, dataOutput);
		ACSerializationUtils.writeObject(TTest.class, pairSamT, dataOutput);
	}

	public ScaBivStat readObject(DataInput dataInput) throws IOException{
		// Fields are overwritten in place, and this instance is returned so the call can be
		// chained.
		weight = dataInput.readDouble();	
		firstMean = dataInput.readDouble();	
		secondMean = dataInput.readDouble();
		firstVariance = dataInput.readDouble();	
		secondVariance = dataInput.readDouble();	
		covariance = dataInput.readDouble();	
		missTable = ACSerializationUtils.readObject(MissingCrossTable.class, dataInput);
		pearsonR = dataInput.readDouble();
		fisherTransT = ACSerializationUtils.readObject(TTest.class, dataInput);
		pairSamT = ACSerializationUtils.readObject(TTest.class, dataInput);
		return this;
	}

	public ScaBivStat getMirroredObject() {
		// The means and variances of the two variables trade places, so means 2 and 7 become
		// firstMean 7 and secondMean 2. Weight, covariance and pearsonR are copied unchanged
		// because they do not depend on which variable comes first.
		ScaBivStat result = new ScaBivStat();
		result.weight = weight;
		result.firstMean = secondMean;
		result.firstVariance = secondVariance;
		result.secondMean = firstMean;
		result.secondVariance = firstVariance;
		result.covariance = covariance;
		// A null table stays null; otherwise the table's own mirror swaps its two mixed cells.
		result.missTable = missTable == null ? null : missTable.getMirroredObject();
		result.pearsonR = pearsonR;
		// the test results are shared, not mirrored
		result.pairSamT = pairSamT;
		result.fisherTransT = fisherTransT;
		return result;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		// Hashing and equals cover all ten fields. Doubles compare by bit pattern, so identical
		// missing markers match. Nested objects compare through their own hashCode and equals, and
		// null matches only null.
		temp = Double.doubleToLongBits(covariance);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(firstMean);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(firstVariance);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result
				+ ((fisherTransT == null) ? 0 : fisherTransT.hashCode());
		result = prime * result
				+ ((missTable == null) ? 0 : missTable.hashCode());
		result = prime * result
				+ ((pairSamT == null) ? 0 : pairSamT.hashCode());
		temp = Double.doubleToLongBits(pearsonR);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(secondMean);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(secondVariance);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(weight);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ScaBivStat other = (ScaBivStat) obj;
		if (Double.doubleToLongBits(covariance) != Double
				.doubleToLongBits(other.covariance))
			return false;
		if (Double.doubleToLongBits(firstMean) != Double
				.doubleToLongBits(other.firstMean))
			return false;
		if (Double.doubleToLongBits(firstVariance) != Double
				.doubleToLongBits(other.firstVariance))
			return false;
		if (fisherTransT == null) {
			if (other.fisherTransT != null)
				return false;
		} else if (!fisherTransT.equals(other.fisherTransT))
			return false;
		if (missTable == null) {
			if (other.missTable != null)
				return false;
		} else if (!missTable.equals(other.missTable))
			return false;
		if (pairSamT == null) {
			if (other.pairSamT != null)
				return false;
		} else if (!pairSamT.equals(other.pairSamT))
			return false;
		if (Double.doubleToLongBits(pearsonR) != Double
				.doubleToLongBits(other.pearsonR))
			return false;
		if (Double.doubleToLongBits(secondMean) != Double
				.doubleToLongBits(other.secondMean))
			return false;
		if (Double.doubleToLongBits(secondVariance) != Double
				.doubleToLongBits(other.secondVariance))
			return false;
		if (Double.doubleToLongBits(weight) != Double
				.doubleToLongBits(other.weight))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "ScaBivStat [weight=" + weight
				+ ", firstMean=" + firstMean + ", secondMean="
				+ secondMean + ", firstVariance=" + firstVariance
				+ ", secondVariance=" + secondVariance + ", covariance="
				+ covariance + ", missTable=" + missTable + ", pearsonR="
				+ pearsonR + ", fisherTransT=" + fisherTransT + ", pairSamT="
				+ pairSamT + "]";
	}

	public double getWeight() {
		return weight;
	}

	public double getFirstMean() {
		return firstMean;
	}

	public double getSecondMean() {
		return secondMean;
	}

	public double getFirstVariance() {
		return firstVariance;
	}

	public double getSecondVariance() {
		return secondVariance;
	}

	public double getCovariance() {
		return covariance;
	}

	/**
	 * Returns the held table itself rather than a copy, so changes made to it affect this object.
	 */
	public MissingCrossTable getMissTable() {
		return missTable;
	}

	public double getPearsonR() {
		return pearsonR;
	}

	public TTest getFisherTransT() {
		return fisherTransT;
	}

	public TTest getPairSamT() {
		return pairSamT;
	}
	
}
