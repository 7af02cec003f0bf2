/*
 * Lists the transform kinds, each tied to a string key that toString returns and fromString looks
 * up by linear scan, giving null when no key matches, a null argument included.
 */
package com.qualara.ac.descriptives.transformationrules;

public enum TransformType {
	ZERO_INFLATION("zeroInflationHandling"), DATE_TIME("dateTimeHandling"), OUTLIER(
			"outlierHandling"), TRIM("trimBlanks"), EQUAL_FREQUENCY_BINNING(
			"equalFreqBinning"), FEATURE_SELECTION("featureSelection"), MISSING_IMPUTING("missingImputing"),
			SUPERVISED_MERGE("supervisedMerging");

	private String value;

	private TransformType(String name) {
		value = name;
	}

	public String toString() {
		return value;
	}

	public static TransformType fromString(String value) {
		for (TransformType p : TransformType.values()) {
			if (p.value.equals(value)) {
				return p;
			}
		}
		return null;
	}
}
