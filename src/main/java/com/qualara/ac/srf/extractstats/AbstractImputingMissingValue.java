package com.qualara.ac.srf.extractstats;

/**
 * The value that replaces a missing value of one field, in training and in the model's
 * mining schema.
 */
public abstract class AbstractImputingMissingValue {
	public String copyright() {
		return "Copyright Example Company 2011";
	}

	private final String fieldName;

	protected AbstractImputingMissingValue(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFieldName() {
		return this.fieldName;
	}

	/**
	 * @return the replacement as text, null when none is known
	 */
	public abstract String getReplacement();
}
