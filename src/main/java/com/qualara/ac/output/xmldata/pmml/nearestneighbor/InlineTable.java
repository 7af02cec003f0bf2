/*
 * Holds the rows of an inline table, bound by the Path annotation to the row child elements, each
 * becoming an InlineTableRow.
 */
package com.qualara.ac.output.xmldata.pmml.nearestneighbor;

import com.qualara.ac.output.xmlhelper.annotation.Path;

import java.util.List;

public class InlineTable {
	
	/**
	 * Stays null until setRow is called.
	 */
	private List<InlineTableRow> row;
	
	public List<InlineTableRow> getRow() {
		return row;
	}
	
	@Path(xpath = "row")
	public void setRow(List<InlineTableRow> row) {
		this.row = row;
	}
}
