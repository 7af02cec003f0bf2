/*
 * Renders a numeric data text as JSON that pairs a value with a variable name, optionally with a
 * maxLength field placed ahead of the numericDataText object.
 */
package com.qualara.ac.outputdeprecated.common.data.vm;

public class NumericDataText implements VMText {
	private String variable;
	private String value;
	private Integer maxLength;
	
	/*
	 * e.g.,
	 *   { "text": {
	 *      "numericDataText": {
	 *      	"variable": "na",
	 *      	"value": NaN
	 *      }
	 *    }
	 *  }
	 */
	public NumericDataText (String value, String variable) {
		this.variable = variable;
		this.value = value;
		this.maxLength = null;
	}
	
	public NumericDataText (String value, String variable, Integer maxLength) {
		this.variable = variable;
		this.value = value;
		this.maxLength = maxLength;
	}
	
	@Override
	public String toString() {
		// Either part being null renders as "". The value is written unquoted and unescaped,
		// exactly as given, so 12.5 appears as 12.5. The variable is quoted but not escaped.
		if (variable == null || value == null)
			return "";
		if (maxLength != null)
			return "{\"text\":{\"maxLength\": " + maxLength + ", \"numericDataText\":{\"value\":" + this.value.toString() + ",\"variable\":\"" + variable + "\"}}}";
		else
			return "{\"text\":{\"numericDataText\":{\"value\":" + this.value + ",\"variable\":\"" + variable + "\"}}}";
	}
}
