/*
 * Serializes a number as a numericText JSON object carrying a decimals format count.
 */
package com.qualara.ac.output.common.data.vm;

public class NumericText implements VMText {

	private Number value;
	private int dicimalLength;
	
	public NumericText(Number value, int dicimalLength)
	{
		this.value = value;
		this.dicimalLength = dicimalLength;
	}
	
	public NumericText(Number value)
	{
		this.value = value;
		
		// Integer values default to zero decimals; any other Number type, such as a Double or
		// Long, defaults to two.
		if (value instanceof Integer)
		{
			dicimalLength = 0;
		}
		else
		{
		// default to 2 decimal place
		dicimalLength = 2;
		}
	}
	
	public String toString()
	{
		String ret="";
		if (value == null)
			return ret;
		ret = "{\"text\":{\"numericText\":{\"value\":"+value.toString()+",\"format\": {\"decimals\": "+dicimalLength+"}}}}";
		return ret;
	}
}
