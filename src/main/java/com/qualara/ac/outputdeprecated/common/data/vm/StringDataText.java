/*
 * Renders a string data text as JSON holding a quoted value and a variable name, optionally with a
 * maxLength field ahead of the stringDataText object. The getters expose both strings as stored.
 */
package com.qualara.ac.outputdeprecated.common.data.vm;

import com.qualara.utilities.strings.StringUtils;

public class StringDataText implements VMText {
	private String variable;
	private String value;
	private Integer maxLength;
	
	/*
	 *  { "text": {
	 *  		"stringDataText": {
	 *  			"variable": "na",
	 *  			"value": "N/A"
	 *  		}
	 *  	}
	 *  }
	*/
	public StringDataText (String value,  String variable) {
		this.variable = variable;
		this.value = value;
		this.maxLength = null;
	}
	
	public StringDataText (String value, String variable, Integer maxLength) {
		this.variable = variable;
		this.value = value;
		this.maxLength = maxLength;
	}
		
	public String getVariable(){
		return this.variable;
	}
		
	public String getValue(){
		return this.value;
	}
		
	@Override
	public String toString() {
		// A null variable or value renders as "".
		if (variable == null || value == null)
			return "";
		// A value containing "$processor" is inserted verbatim, and any other value goes through
		// StringUtils.escapeChars first. The variable is never escaped, and the value is wrapped
		// in quotes in both cases.
		if (maxLength != null)
			return String.format("{\"text\":{\"maxLength\":%s,\"stringDataText\":{\"value\": \"%s\", \"variable\":\"%s\"}}}",
					maxLength,
					value.contains("$processor") ? value : StringUtils.escapeChars(value),
					variable);
		else
			return String.format("{\"text\":{\"stringDataText\":{\"value\": \"%s\", \"variable\":\"%s\"}}}",
					value.contains("$processor") ? value : StringUtils.escapeChars(value),
					variable);
	}
}
