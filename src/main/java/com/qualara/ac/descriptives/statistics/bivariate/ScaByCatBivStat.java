/*
 * Carries the finished results of a scale-by-category comparison as plain fields that are filled
 * from a stream and then read through getters. Scalars start as the MissingValue marker and the
 * list, table and tests as null, so an unfilled instance reads as missing. writeObject and
 * readObject share one fixed field order. equals and hashCode cover every field, so two results
 * match only when all values and nested objects match.
 */
package com.qualara.ac.descriptives.statistics.bivariate;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.descriptives.statistics.test.OneWayANOVAFTest;
import com.qualara.ac.descriptives.statistics.test.TTest;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

/**
 * Statistics of a scale variable broken down by the categories of a
 * categorical variable: per-category statistics, a missing cross table,
 * overall weight, mean and variance, eta, Pearson correlation and the
 * one-way ANOVA F test and independent samples t test.
 */
public class ScaByCatBivStat implements ACSerializable {

	private static final long serialVersionUID = -877411852426221536L;
	
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}
	
	/**
	 * Null until filled. The getter returns this list without copying, so changes made through it
	 * show up in this object.
	 */
	protected List<UniStatByCat> uniStatByCatList = null;
	protected MissingCrossTable missTable = null;
	protected double weight = MissingValue.getMissing();
	protected double mean = MissingValue.getMissing();
	protected double variance = MissingValue.getMissing();
	protected double eta = MissingValue.getMissing();
	protected double pearCorr = MissingValue.getMissing();
	// Sig statistics.
	protected OneWayANOVAFTest oneWayFtest = null;
	protected TTest indSampT = null;

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		// The per-category list is written first, then the cross table, five doubles and the two
		// tests. readObject follows this exact order and these types, so a field added here must
		// also be read at the matching place there.
		ACSerializationUtils.writeObjectList(UniStatByCat.class, uniStatByCatList, dataOutput);
		ACSerializationUtils.writeObject(MissingCrossTable.class, missTable, dataOutput);
		dataOutput.writeDouble(weight);
		dataOutput.writeDouble(mean);
		dataOutput.writeDouble(variance);
		dataOutput.writeDouble(eta);
		dataOutput.writeDouble(pearCorr);
		ACSerializationUtils.writeObject(OneWayANOVAFTest.class, oneWayFtest, dataOutput);
		ACSerializationUtils.writeObject(TTest.class, indSampT, dataOutput);
	}

	@Override
	public ScaByCatBivStat readObject(DataInput dataInput) throws IOException {
		// All fields are overwritten in place, and this instance is returned.
		uniStatByCatList = ACSerializationUtils.readObjectArrayList(UniStatByCat.class, dataInput);
		missTable = ACSerializationUtils.readObject(MissingCrossTable.class, dataInput);
		weight = dataInput.readDouble();
		mean = dataInput.readDouble();
		variance = dataInput.readDouble();
		eta = dataInput.readDouble();
		pearCorr = dataInput.readDouble();
		oneWayFtest = ACSerializationUtils.readObject(OneWayANOVAFTest.class, dataInput);
		indSampT = ACSerializationUtils.readObject(TTest.class, dataInput);
		return this;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		// The list enters the hash through List.hashCode, which depends on each element's hashCode
		// and its position.
		temp = Double.doubleToLongBits(eta);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result
				+ ((indSampT == null) ? 0 : indSampT.hashCode());
		temp = Double.doubleToLongBits(mean);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result
				+ ((missTable == null) ? 0 : missTable.hashCode());
		result = prime * result
				+ ((oneWayFtest == null) ? 0 : oneWayFtest.hashCode());
		temp = Double.doubleToLongBits(pearCorr);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime
				* result
				+ ((uniStatByCatList == null) ? 0 : uniStatByCatList.hashCode());
		temp = Double.doubleToLongBits(variance);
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
		ScaByCatBivStat other = (ScaByCatBivStat) obj;
		// Doubles compare by bit pattern, so identical missing markers match and 0.0 differs from
		// -0.0.
		if (Double.doubleToLongBits(eta) != Double.doubleToLongBits(other.eta))
			return false;
		if (indSampT == null) {
			if (other.indSampT != null)
				return false;
		} else if (!indSampT.equals(other.indSampT))
			return false;
		if (Double.doubleToLongBits(mean) != Double
				.doubleToLongBits(other.mean))
			return false;
		if (missTable == null) {
			if (other.missTable != null)
				return false;
		} else if (!missTable.equals(other.missTable))
			return false;
		if (oneWayFtest == null) {
			if (other.oneWayFtest != null)
				return false;
		} else if (!oneWayFtest.equals(other.oneWayFtest))
			return false;
		if (Double.doubleToLongBits(pearCorr) != Double
				.doubleToLongBits(other.pearCorr))
			return false;
		// List.equals compares element by element in order, so the same categories in a different
		// order make two results unequal.
		if (uniStatByCatList == null) {
			if (other.uniStatByCatList != null)
				return false;
		} else if (!uniStatByCatList.equals(other.uniStatByCatList))
			return false;
		if (Double.doubleToLongBits(variance) != Double
				.doubleToLongBits(other.variance))
			return false;
		if (Double.doubleToLongBits(weight) != Double
				.doubleToLongBits(other.weight))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "ScaByCatBivStat [uniStatByCatList="
				+ uniStatByCatList + ", missTable=" + missTable + ", weight="
				+ weight + ", mean=" + mean + ", variance=" + variance
				+ ", eta=" + eta + ", pearCorr=" + pearCorr + ", oneWayFtest="
				+ oneWayFtest + ", indSampT=" + indSampT
				+ "]";
	}

	public List<UniStatByCat> getUniStatByCatList() {
		return uniStatByCatList;
	}

	public MissingCrossTable getMissTable() {
		return missTable;
	}

	public double getWeight() {
		return weight;
	}

	public double getMean() {
		return mean;
	}

	public double getVariance() {
		return variance;
	}

	public double getEta() {
		return eta;
	}

	public double getPearCorr() {
		return pearCorr;
	}

	public OneWayANOVAFTest getOneWayFtest() {
		return oneWayFtest;
	}

	public TTest getIndSampT() {
		return indSampT;
	}
	
}
