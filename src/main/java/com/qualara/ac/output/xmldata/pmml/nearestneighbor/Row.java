/*
 * Holds one row's semicolon-separated text and splits it into trimmed cell values, in the same way
 * as ColumnNames.
 */
package com.qualara.ac.output.xmldata.pmml.nearestneighbor;

import com.qualara.ac.output.xmlhelper.annotation.Path;

import java.util.StringTokenizer;

@SuppressWarnings("PMD")
public class Row {

	private String rowConent;

	public String getRowConent() {
		return rowConent;
	}

	/**
	 * @param textContent
	 *            the text content to set
	 */
	@Path(xpath = "text()")
	public void setRowConent(String textContent) {
		// Trims once, when the value is stored; a null text throws NullPointerException here.
		this.rowConent = textContent.trim();
	}

	public String[] asStringArray() {
		// Empty cells are skipped by StringTokenizer, so "1;;3" yields two values, "1" and "3"; a
		// field never set is null and makes the tokenizer throw.
		StringTokenizer tokenizer = new StringTokenizer(rowConent, ";");
		int count = tokenizer.countTokens();
		String[] ret = new String[count];
		int index = 0;
		while(tokenizer.hasMoreTokens()) {
			ret[index++] = tokenizer.nextToken().trim();
		}
		return ret;
	}
}
