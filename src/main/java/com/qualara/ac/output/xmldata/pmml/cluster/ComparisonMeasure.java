/*
 * Describes how clusters are compared: whether the measure is a distance or a similarity, its
 * compare function, a minimum and maximum, and a name and value pair read from a nested Extension
 * element. The euclidean and squaredEuclidean objects carry no data, so only whether each one is
 * set tells which measure is named. Both can be set, or both null, since nothing here chooses
 * between them.
 */
package com.qualara.ac.output.xmldata.pmml.cluster;

import com.qualara.ac.output.xmldata.copyright.Copyright;
import com.qualara.ac.output.xmldata.pmml.type.CompareFunction;
import com.qualara.ac.output.xmlhelper.annotation.Path;

@Copyright
public class ComparisonMeasure {
	public enum KindType {
		distance, similarity
	}

	private euclidean mEuclidean = null;

	private squaredEuclidean mSquredEuclidean = null;

	private KindType kind;

	private CompareFunction compareFunction;

	/**
	 * Primitive bounds default to 0.0 when never set, so an unset range reads as 0 to 0.
	 */
	private double minimum;

	private double maximum;

	private String name;

	private String value;

	public String getName() {
		return name;
	}

	/**
	 * The name and value both come from attributes of the Extension child, not from attributes of
	 * this element.
	 */
	@Path(xpath = "Extension/@name")
	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	@Path(xpath = "Extension/@value")
	public void setValue(String value) {
		this.value = value;
	}

	public void setKind(KindType kind) {
		this.kind = kind;
	}

	public CompareFunction getCompareFunction() {
		return compareFunction;
	}
	
	public void setCompareFunction(CompareFunction compareFunction) {
		this.compareFunction = compareFunction;
	}
	
	public double getMinimum() {
		return minimum;
	}

	public void setMinimum(double minimum) {
		this.minimum = minimum;
	}

	public double getMaximum() {
		return maximum;
	}

	public void setMaximum(double maximum) {
		this.maximum = maximum;
	}

	public KindType getKind() {
		return kind;
	}

	public euclidean geteuclidean() {
		return mEuclidean;
	}

	public void seteuclidean(euclidean euclidean) {
		mEuclidean = euclidean;
	}

	public squaredEuclidean getsquredEuclidean() {
		return mSquredEuclidean;
	}

	public void setsquredEuclidean(squaredEuclidean squredEuclidean) {
		mSquredEuclidean = squredEuclidean;
	}
}
