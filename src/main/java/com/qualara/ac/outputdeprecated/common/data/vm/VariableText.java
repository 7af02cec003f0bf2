/*
 * Renders a reference to a variable name as a JSON variableText object, optionally marked with
 * isTooltip true.
 */
package com.qualara.ac.outputdeprecated.common.data.vm;

import com.qualara.utilities.strings.StringUtils;

public class VariableText implements VMText {
	private String variable;
	private boolean isTooltip;
	
	public VariableText(String variable) {
		this.variable = variable;
		this.isTooltip = false;
	}
	
	public VariableText(String variable, boolean isTooltip) {
		this.variable = variable;
		this.isTooltip = isTooltip;
	}
	@Override
	public String toString() {
		// A null variable renders as "". A name containing "$processor" is inserted as is, and any
		// other name is escaped with StringUtils.escapeChars before being quoted.
		if (this.variable == null)
			return "";
		if (this.isTooltip)
			return String.format("{\"text\":{\"isTooltip\":true,\"variableText\":{\"variable\":\"%s\"}}}",
					variable.contains("$processor") ? variable : StringUtils.escapeChars(variable));
		else
			return String.format("{\"text\":{\"variableText\":{\"variable\":\"%s\"}}}",
					variable.contains("$processor") ? variable : StringUtils.escapeChars(variable));
	}
}
