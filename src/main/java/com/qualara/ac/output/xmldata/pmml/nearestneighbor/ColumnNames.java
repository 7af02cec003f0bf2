/*
 * Holds a semicolon-separated list of column names taken from an element's text and splits it into
 * an array on demand.
 */
package com.qualara.ac.output.xmldata.pmml.nearestneighbor;

import com.qualara.ac.output.xmldata.copyright.Copyright;
import com.qualara.ac.output.xmlhelper.annotation.Path;

import java.util.StringTokenizer;

@Copyright
@SuppressWarnings("PMD")
public class ColumnNames{
	
	private String columnNamesConent;
	
	/**
	 * @return the columnNamesConent
	 */
	public String getColumnNamesConent() {
		return columnNamesConent;
	}
	
	/**
	 * @param textContent
	 *            the text content to set
	 */
	@Path(xpath = "text()")
	public void setColumnNamesConent(String textContent) {
		// Trims surrounding whitespace once, when the value is stored; a null text throws
		// NullPointerException here.
		this.columnNamesConent = textContent.trim();
	}
	
	public String[] asStringArray() {
		// StringTokenizer skips empty tokens, so "a;;b" gives two names and an empty string gives
		// an empty array; a field never set is null and makes the tokenizer throw.
		StringTokenizer tokenizer = new StringTokenizer(columnNamesConent, ";");
		// Counting first sizes the array exactly, so index cannot run past its end; for " a ; b "
		// the stored "a ; b" yields "a" and "b" after each token is trimmed.
		int count = tokenizer.countTokens();
		String[] ret = new String[count];
		int index = 0;
		while(tokenizer.hasMoreTokens()) {
			ret[index++] = tokenizer.nextToken().trim();
		}
		return ret;
	}
}
