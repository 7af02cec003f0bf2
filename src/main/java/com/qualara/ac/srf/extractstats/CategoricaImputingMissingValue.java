package com.qualara.ac.srf.extractstats;

/**
 * A categorical field's missing values are replaced by its mode, the most frequent category.
 */
public class CategoricaImputingMissingValue extends AbstractImputingMissingValue {

	private final String mode;

	public CategoricaImputingMissingValue(String fieldName, String mode) {
		super(fieldName);
		this.mode = mode;
	}

	public String getMode() {
		return this.mode;
	}

	@Override
	public String getReplacement() {
		return this.mode;
	}
}
