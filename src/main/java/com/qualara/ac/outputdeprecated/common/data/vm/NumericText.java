/*
 * Renders a number as JSON with a decimals format, writing the value through its toString; a null
 * value renders as "".
 */
package com.qualara.ac.outputdeprecated.common.data.vm;

public class NumericText implements VMText {
	private Number value;
	private int dicimalLength;
	
	public NumericText(Number value, int dicimalLength) {
		this.value = value;
		this.dicimalLength = dicimalLength;
	}
	
	/**
	 * An Integer defaults to 0 decimals, and any other Number, such as a Long or Double, defaults
	 * to 2.
	 */
	public NumericText(Number value) {
		this.value = value;
		if (value instanceof java.lang.Integer)
			this.dicimalLength = 0;
		else
			this.dicimalLength = 2;
	}
	
	@Override
	public String toString() {
		if (this.value == null)
			return "";
		return "{\"text\":{\"numericText\":{\"value\":" + this.value.toString() + ",\"format\": {\"decimals\": " + this.dicimalLength + "}}}}";
	}
}
