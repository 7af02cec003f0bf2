package com.qualara.ac.srf.extractstats;

/**
 * A continuous field's missing values are replaced by its median, or by its mean when no median
 * is known.
 */
public class ContinousImputingMissingValue extends AbstractImputingMissingValue {

	private final Double median;
	private final Double mean;

	public ContinousImputingMissingValue(String fieldName, Double median, Double mean) {
		super(fieldName);
		this.median = median;
		this.mean = mean;
	}

	public Double getMedian() {
		return this.median;
	}

	public Double getMean() {
		return this.mean;
	}

	@Override
	public String getReplacement() {
		Double v = this.median != null ? this.median : this.mean;
		return v == null ? null : v.toString();
	}
}
