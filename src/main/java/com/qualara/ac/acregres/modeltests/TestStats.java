package com.qualara.ac.acregres.modeltests;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acregres.TestType;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The result of one hypothesis test L*beta = K: the statistic (F or chi-square for a test of
 * several rows, t or z for a single row), its degrees of freedom, the significance and, for a
 * single contrast, its estimate, standard error and confidence interval.
 */
public class TestStats implements ACSerializable {

	private TestType testType = TestType.F_TEST;
	private double wald = MissingValue.getMissing();
	private double df = MissingValue.getMissing();
	private double df2 = MissingValue.getMissing();
	private double sig = MissingValue.getMissing();
	private double adjSig = MissingValue.getMissing();
	private double contrastEstimate = MissingValue.getMissing();
	private double standardError = MissingValue.getMissing();
	private double lowerConfidenceInterval = MissingValue.getMissing();
	private double upperConfidenceInterval = MissingValue.getMissing();

	public TestType getTestType() {
		return testType;
	}

	public void setTestType(TestType testType) {
		this.testType = testType;
	}

	/** The test statistic: F or chi-square, or t or z for a single contrast. */
	public double getWald() {
		return wald;
	}

	public void setWald(double wald) {
		this.wald = wald;
	}

	/** Numerator degrees of freedom: the rank of L. */
	public double getDF() {
		return df;
	}

	public void setDF(double df) {
		this.df = df;
	}

	/** Denominator (error) degrees of freedom; missing for chi-square tests. */
	public double getDF2() {
		return df2;
	}

	public void setDF2(double df2) {
		this.df2 = df2;
	}

	public double getSig() {
		return sig;
	}

	public void setSig(double sig) {
		this.sig = sig;
	}

	/** The significance adjusted for multiple comparisons. */
	public double getAdjSig() {
		return adjSig;
	}

	public void setAdjSig(double adjSig) {
		this.adjSig = adjSig;
	}

	public double getContrastEstimate() {
		return contrastEstimate;
	}

	public void setContrastEstimate(double contrastEstimate) {
		this.contrastEstimate = contrastEstimate;
	}

	public double getStandardError() {
		return standardError;
	}

	public void setStandardError(double standardError) {
		this.standardError = standardError;
	}

	public double getLowerConfidenceInterval() {
		return lowerConfidenceInterval;
	}

	public void setLowerConfidenceInterval(double lowerConfidenceInterval) {
		this.lowerConfidenceInterval = lowerConfidenceInterval;
	}

	public double getUpperConfidenceInterval() {
		return upperConfidenceInterval;
	}

	public void setUpperConfidenceInterval(double upperConfidenceInterval) {
		this.upperConfidenceInterval = upperConfidenceInterval;
	}

	public void writeObject(DataOutput output) throws IOException {
		output.writeUTF(testType == null ? "" : testType.name());
		output.writeDouble(wald);
		output.writeDouble(df);
		output.writeDouble(df2);
		output.writeDouble(sig);
		output.writeDouble(adjSig);
		output.writeDouble(contrastEstimate);
		output.writeDouble(standardError);
		output.writeDouble(lowerConfidenceInterval);
		output.writeDouble(upperConfidenceInterval);
	}

	public Object readObject(DataInput input) throws IOException {
		testType = TestType.fromString(input.readUTF());
		wald = input.readDouble();
		df = input.readDouble();
		df2 = input.readDouble();
		sig = input.readDouble();
		adjSig = input.readDouble();
		contrastEstimate = input.readDouble();
		standardError = input.readDouble();
		lowerConfidenceInterval = input.readDouble();
		upperConfidenceInterval = input.readDouble();
		return this;
	}
}
