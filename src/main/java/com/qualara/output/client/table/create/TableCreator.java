/*
 * Collects a title, an optional row dimension, top-level rows and one shared footnote list, then
 * getJSON writes them out. addRow and CellText.addChild each make the new row current. The cell
 * and format setters write only to that current row, so one of them must run before any setter;
 * otherwise currentRow is still null. Rows keep footnote numbers that point into the table's list,
 * so the same text added from several rows is stored once.
 */
package com.qualara.output.client.table.create;

import com.qualara.ac.output.common.LocalizationProcessorBase;
import com.qualara.utilities.strings.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the JSON of a pivot table row by row:
 * {"title":..,"rowDimension":{"label":..,"hidden":..},"rows":[{"label":..,"footnotes":[..],
 * "cells":[..],"decimals":..,"suffix":..,"children":[..]}],"footnotes":[..]}. Labels and string
 * cells are resource keys, localized when added, unless added through a ...U method. A number cell
 * is written rounded to its row's decimals; a row set to strings has no decimals.
 */
public class TableCreator {

	/**
	 * The dimension the rows are laid out in.
	 */
	public static class Dimension {
		private final String label;
		private boolean hidden;

		Dimension(String label) {
			this.label = label;
		}

		public Dimension hideText() {
			hidden = true;
			return this;
		}
	}

	/**
	 * When null, localize returns keys unchanged, so the JSON holds the raw keys.
	 */
	private final LocalizationProcessorBase localizationProcessor;
	private String title;
	private Dimension rowDimension;
	private final List<CellText> rows = new ArrayList<CellText>();
	private final List<String> footnotes = new ArrayList<String>();
	private CellText currentRow;

	public TableCreator(LocalizationProcessorBase localizationProcessor) {
		this.localizationProcessor = localizationProcessor;
	}

	String localize(String key) {
		return localizationProcessor == null ? key : localizationProcessor.process(key);
	}

	void setCurrentRow(CellText row) {
		currentRow = row;
	}

	/**
	 * The number of the footnote with this text, adding it when new.
	 */
	int footnoteIndex(String text) {
		// indexOf compares with equals, so repeated text reuses its slot; the number is the
		// zero-based position in the output "footnotes" array.
		int index = footnotes.indexOf(text);
		if (index < 0) {
			footnotes.add(text);
			index = footnotes.size() - 1;
		}
		return index;
	}

	public void setTitle(String key) {
		title = localize(key);
	}

	public Dimension addRowDimension(String key) {
		rowDimension = new Dimension(localize(key));
		return rowDimension;
	}

	public CellText addRow(String key) {
		CellText row = new CellText(this, localize(key));
		rows.add(row);
		currentRow = row;
		return row;
	}

	public TableCreator setRowString() {
		// With decimals null, cell writes numbers through toString and the row gets no "decimals"
		// key.
		currentRow.decimals = null;
		return this;
	}

	public TableCreator setRowDecimals(int decimals) {
		currentRow.decimals = decimals;
		return this;
	}

	public TableCreator addSuffix(String suffix) {
		currentRow.suffix = suffix;
		return this;
	}

	public TableCreator addCell(String key) {
		// A null key is kept as a null cell, written as JSON null, instead of being localized.
		currentRow.cells.add(key == null ? null : localize(key));
		return this;
	}

	public TableCreator addCellU(String text) {
		currentRow.cells.add(text);
		return this;
	}

	public TableCreator addCell(Double value) {
		currentRow.cells.add(value);
		return this;
	}

	public TableCreator addCell(Integer value) {
		currentRow.cells.add(value);
		return this;
	}

	public String getJSON() {
		// If setTitle was never called, this writes "title":null.
		StringBuilder json = new StringBuilder("{\"title\":").append(quote(title));
		if (rowDimension != null) {
			json.append(",\"rowDimension\":{\"label\":").append(quote(rowDimension.label)).append(",\"hidden\":")
					.append(rowDimension.hidden).append("}");
		}
		json.append(",\"rows\":");
		appendRows(json, rows);
		json.append(",\"footnotes\":[");
		for (int i = 0; i < footnotes.size(); i++)
			json.append(i > 0 ? "," : "").append(quote(footnotes.get(i)));
		return json.append("]}").toString();
	}

	private void appendRows(StringBuilder json, List<CellText> list) {
		json.append("[");
		for (int r = 0; r < list.size(); r++) {
			CellText row = list.get(r);
			json.append(r > 0 ? "," : "").append("{\"label\":").append(quote(row.getLabel())).append(",\"footnotes\":")
					.append(row.footnotes).append(",\"cells\":[");
			for (int c = 0; c < row.cells.size(); c++) {
				json.append(c > 0 ? "," : "").append(cell(row.cells.get(c), row.decimals));
			}
			json.append("]");
			if (row.decimals != null)
				json.append(",\"decimals\":").append(row.decimals);
			if (row.suffix != null)
				json.append(",\"suffix\":").append(quote(row.suffix));
			if (!row.children.isEmpty()) {
				json.append(",\"children\":");
				// Recursion writes children at any depth using the same row layout.
				appendRows(json, row.children);
			}
			json.append("}");
		}
		json.append("]");
	}

	private static String cell(Object value, Integer decimals) {
		if (value == null)
			return "null";
		if (value instanceof Number) {
			double d = ((Number) value).doubleValue();
			// JSON has no literal for NaN or infinity, so these become null whether the cell is
			// Double or Integer.
			if (Double.isNaN(d) || Double.isInfinite(d))
				return "null";
			if (decimals != null)
				return java.math.BigDecimal.valueOf(d).setScale(decimals, java.math.RoundingMode.HALF_UP).toPlainString();
			return value.toString();
		}
		return quote(value.toString());
	}

	private static String quote(String text) {
		return text == null ? "null" : "\"" + StringUtils.escapeChars(text) + "\"";
	}
}
