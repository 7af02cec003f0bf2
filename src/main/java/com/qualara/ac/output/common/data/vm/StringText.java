/*
 * Serializes a plain string as a stringText JSON object, adding isTooltip true ahead of it when
 * the tooltip flag is set; the one-argument constructor leaves the flag off.
 */
package com.qualara.ac.output.common.data.vm;

import com.qualara.utilities.strings.StringUtils;

/**
 * Represents a single string value.
 */
public class StringText implements VMText
{
	private String text;
	private boolean isTooltip;

	public StringText(String text)
	{
		this.text = text;
		this.isTooltip = false;
	}

	public StringText(String text, boolean isTooltip)
	{
		this.text = text;
		this.isTooltip = isTooltip;
	}

	public String toString()
	{
		String ret = "";
		if (text == null)
			return ret;

		// Text containing "$processor" skips StringUtils.escapeChars and is inserted as is.
		if (isTooltip)
			ret = String.format("{\"text\":{\"isTooltip\":true,\"stringText\":{\"value\":\"%s\"}}}",
                            (text.contains("$processor"))? text : StringUtils.escapeChars(text));
		else
			ret = String.format("{\"text\":{\"stringText\":{\"value\":\"%s\"}}}",
                            (text.contains("$processor"))? text : StringUtils.escapeChars(text));
		return ret;
	}
}
