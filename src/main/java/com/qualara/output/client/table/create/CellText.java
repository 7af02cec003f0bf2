package com.qualara.output.client.table.create;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of a pivot table: its label, its footnotes, its cells and its child rows. Cells and
 * formats go to the row added last, which may be a child.
 */
public class CellText {
	private final TableCreator table;
	private final String label;
	final List<Integer> footnotes = new ArrayList<Integer>();
	final List<CellText> children = new ArrayList<CellText>();
	final List<Object> cells = new ArrayList<Object>();
	Integer decimals;
	String suffix;

	CellText(TableCreator table, String label) {
		this.table = table;
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * Adds a child row labelled with the localized key; it becomes the current row.
	 */
	public CellText addChild(String key) {
		return addChildU(table.localize(key));
	}

	/**
	 * Adds a child row labelled with the text as it is; it becomes the current row.
	 */
	public CellText addChildU(String text) {
		CellText child = new CellText(table, text);
		children.add(child);
		table.setCurrentRow(child);
		return child;
	}

	public CellText addFootnote(String key) {
		footnotes.add(table.footnoteIndex(table.localize(key)));
		return this;
	}

	public CellText addFootnote(StringText text) {
		footnotes.add(table.footnoteIndex(text.getText()));
		return this;
	}
}
