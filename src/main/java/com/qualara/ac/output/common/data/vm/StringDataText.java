/*
 * Serializes a string value tied to a variable name as a stringDataText JSON object, with an
 * optional maxLength entry placed before it inside the text object.
 */
package com.qualara.ac.output.common.data.vm;

import com.qualara.utilities.strings.StringUtils;

/**
 * Represents a text with variable reference.
 */
public class StringDataText implements VMText
{
	private String variable;
	private String value;
	private Integer maxLength;

	public StringDataText(String value, String variable)
	{
		this.variable = variable;
		this.value = value;
		this.maxLength = null;
	}

	public StringDataText(String value, String variable, Integer maxLength)
	{
		this.variable = variable;
		this.value = value;
		this.maxLength = maxLength;
	}

	public String getVariable()
	{
		return variable;
	}

	public String getValue()
	{
		return value;
	}

	public String toString()
	{
		String ret = "";

		// Either field being null produces an empty string instead of JSON.
		if (variable == null || value == null) {
			return ret;
		}

		if (maxLength != null) {
			// Values containing "$processor" are inserted verbatim; all others go through
			// StringUtils.escapeChars. The variable name is always inserted as given.
			ret = String.format("{\"text\":{\"maxLength\":%s,\"stringDataText\":{\"value\": \"%s\", \"variable\":\"%s\"}}}",
					maxLength, value.contains("$processor") ? value : StringUtils.escapeChars(value), variable);
		} else {
			ret = String.format("{\"text\":{\"stringDataText\":{\"value\": \"%s\", \"variable\":\"%s\"}}}",
					value.contains("$processor") ? value : StringUtils.escapeChars(value), variable);
		}

		return ret;
	}
}
