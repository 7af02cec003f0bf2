/*
 * Serializes a numeric value bound to a variable name as a numericDataText JSON object, optionally
 * with a maxLength entry; a null variable or value yields an empty string.
 */
package com.qualara.ac.output.common.data.vm;

public class NumericDataText implements VMText {

	private String variable;
	private String value;
	private Integer maxLength;
	
	public NumericDataText(String value,String variable)
	{
		this.variable = variable;
		this.value = value;
		this.maxLength = null;
	}
	
	public NumericDataText(String value,String variable, Integer maxLength)
	{
		this.variable = variable;
		this.value = value;
		this.maxLength = maxLength;
	}
	
	public String toString()
	{
		String ret="";
		if (variable == null || value == null)
			return ret;
		// The value is written unquoted and unescaped, so it must already be a valid JSON number
		// literal; the variable is quoted but not escaped.
		if (maxLength != null)
			ret = "{\"text\":{\"maxLength\": "+maxLength+", \"numericDataText\":{\"value\":"+value.toString()+",\"variable\":\""+variable+"\"}}}";
		else
			ret = "{\"text\":{\"numericDataText\":{\"value\":"+value+",\"variable\":\""+variable+"\"}}}";
		return ret;
	}
}
