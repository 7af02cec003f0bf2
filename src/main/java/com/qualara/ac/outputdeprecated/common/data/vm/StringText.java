package com.qualara.ac.outputdeprecated.common.data.vm;

import com.qualara.utilities.strings.StringUtils;

/**
 * Renders a literal string as a JSON stringText object, optionally marked with isTooltip true.
 */
public class StringText implements VMText{
	private String text;
	private boolean isTooltip;
	
	public StringText (String text) {
		this.text = text;
		this.isTooltip = false;
	}
	
	public StringText(String text, boolean isTooltip) {
		this.text = text;
		this.isTooltip = isTooltip;
	}
	
	@Override
	public String toString() {
		// Null text renders as "". Text containing "$processor" is inserted unescaped, and any
		// other text passes through StringUtils.escapeChars before being quoted.
		if (this.text == null)
			return "";
		if (this.isTooltip)
			return String.format("{\"text\":{\"isTooltip\":true,\"stringText\":{\"value\":\"%s\"}}}",
					text.contains("$processor") ? text : StringUtils.escapeChars(text));
		else
			return String.format("{\"text\":{\"stringText\":{\"value\":\"%s\"}}}",
					text.contains("$processor") ? text : StringUtils.escapeChars(text));
	}
	
}
