package com.qualara.output.client.table.create;

/**
 * A text of a table given as it is, not as a resource key, e.g. a footnote already formatted.
 */
public class StringText {
	private final TableCreator table;
	private final String text;

	public StringText(TableCreator table, String text) {
		this.table = table;
		this.text = text;
	}

	public TableCreator getTable() {
		return table;
	}

	public String getText() {
		return text;
	}
}
