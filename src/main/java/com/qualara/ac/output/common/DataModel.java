/*
 * Collects field entries and the StatXML field formats, then writes them by hand into one JSON
 * object. Fields come out in the order addField received them. Every string goes through quote,
 * which either escapes and quotes it or writes null. Date and time formats are written from the
 * format type of each entry, turned into text by String.valueOf.
 */
package com.qualara.ac.output.common;

import com.qualara.ac.output.xmldata.statxml.datamodel.DateFormat;
import com.qualara.ac.output.xmldata.statxml.datamodel.FieldFormats;
import com.qualara.ac.output.xmldata.statxml.datamodel.TimeFormat;
import com.qualara.utilities.strings.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The data model part of the stats JSON: the model's fields, each with its label, measure,
 * storage, role and values, and the date and time formats in use.
 */
public class DataModel {

	/**
	 * One field as the stats JSON shows it.
	 */
	public static class FieldEntry {
		String name;
		String label;
		String measure;
		String storage;
		String role;
		/**
		 * Starts empty rather than null, so a field with no values gives "values":[].
		 */
		List<String> values = new ArrayList<String>();
	}

	private final List<FieldEntry> fields = new ArrayList<FieldEntry>();
	private FieldFormats fieldFormats;

	public void addField(FieldEntry field) {
		fields.add(field);
	}

	public void setFieldFormats(FieldFormats fieldFormats) {
		this.fieldFormats = fieldFormats;
	}

	/**
	 * {"fields":[{"name":..,"label":..,"measure":..,"storage":..,"role":..,"values":[..]}],
	 * "dateFormats":[..],"timeFormats":[..]}; absent properties are written as null.
	 */
	public String generateDataModel() {
		StringBuilder json = new StringBuilder("{\"fields\":[");
		for (int i = 0; i < fields.size(); i++) {
			FieldEntry f = fields.get(i);
			// A comma goes before every entry but the first, so two fields give {..},{..}.
			if (i > 0)
				json.append(",");
			json.append("{\"name\":").append(quote(f.name)).append(",\"label\":").append(quote(f.label))
					.append(",\"measure\":").append(quote(f.measure)).append(",\"storage\":").append(quote(f.storage))
					.append(",\"role\":").append(quote(f.role)).append(",\"values\":[");
			for (int v = 0; v < f.values.size(); v++) {
				json.append(v > 0 ? "," : "").append(quote(f.values.get(v)));
			}
			json.append("]}");
		}
		json.append("],\"dateFormats\":[");
		// With no FieldFormats, or no date list, the key is still written, as an empty array
		// "dateFormats":[].
		if (fieldFormats != null && fieldFormats.getDateFormats() != null) {
			List<DateFormat> dates = fieldFormats.getDateFormats();
			// String.valueOf turns a null format type into the text null, and quote then wraps it
			// in quotes.
			for (int i = 0; i < dates.size(); i++)
				json.append(i > 0 ? "," : "").append(quote(String.valueOf(dates.get(i).getFormatType())));
		}
		json.append("],\"timeFormats\":[");
		if (fieldFormats != null && fieldFormats.getTimeFormats() != null) {
			List<TimeFormat> times = fieldFormats.getTimeFormats();
			for (int i = 0; i < times.size(); i++)
				json.append(i > 0 ? "," : "").append(quote(String.valueOf(times.get(i).getFormatType())));
		}
		return json.append("]}").toString();
	}

	/**
	 * Escapes through StringUtils.escapeChars and adds quotes. Null becomes the unquoted literal
	 * null.
	 */
	private static String quote(String text) {
		return text == null ? "null" : "\"" + StringUtils.escapeChars(text) + "\"";
	}
}
