package com.qualara.ac.tsc.outlier;

/**
 * Whether outliers are looked for: not at all, automatically, or at the time points the settings
 * name.
 */
public enum OutlierDetectMethod {
	ENO("non"), EAUTO("auto"), ESPECIFY("specify");

	private final String value;

	OutlierDetectMethod(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}

	public static OutlierDetectMethod fromString(String value) {
		for (OutlierDetectMethod method : values()) {
			if (method.value.equals(value)) {
				return method;
			}
		}
		return ENO;
	}

	public static String[] valueBounds() {
		return new String[] { ENO.value, EAUTO.value, ESPECIFY.value };
	}
}
