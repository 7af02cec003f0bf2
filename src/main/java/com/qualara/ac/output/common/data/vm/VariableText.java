/*
 * Serializes a variable name as a variableText JSON object, adding isTooltip true first when the
 * tooltip flag is set; the one-argument constructor leaves it off.
 */
package com.qualara.ac.output.common.data.vm;

import com.qualara.utilities.strings.StringUtils;

/**
 * Represents a variable name.
 */
public class VariableText implements VMText
{
	private String variable;
	private boolean isTooltip;

	public VariableText(String variable)
	{
		this.variable = variable;
		this.isTooltip = false;
	}

	public VariableText(String variable, boolean isTooltip)
	{
		this.variable = variable;
		this.isTooltip = isTooltip;
	}

	public String toString()
	{
		String ret = "";
		if (variable == null)
			return ret;

		// Names containing "$processor" are inserted verbatim, others through
		// StringUtils.escapeChars; a null name has already returned an empty string.
		if (isTooltip)
			ret = String.format("{\"text\":{\"isTooltip\":true,\"variableText\":{\"variable\":\"%s\"}}}",
                            (variable.contains("$processor"))? variable : StringUtils.escapeChars(variable));
		else
			ret = String.format("{\"text\":{\"variableText\":{\"variable\":\"%s\"}}}",
                            (variable.contains("$processor"))? variable : StringUtils.escapeChars(variable));

		return ret;
	}
}
