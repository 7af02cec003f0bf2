package com.qualara.ac.output.common;

import com.qualara.ac.output.xmldata.statxml.datamodel.Field;
import com.qualara.ac.output.xmldata.statxml.datamodel.FieldFormats;
import com.qualara.ac.output.xmldata.statxml.datamodel.Value;

import java.util.List;
import java.util.Map;

public class DataModelHelper {

	private DataModelHelper() {
	}

	/**
	 * The data model of the stats JSON from the StatXML fields.
	 *
	 * @param fields the fields of the StatXML data model; null gives no fields
	 * @param fieldFormats the date and time formats, or null
	 * @param selectedFields the names of the fields to show, or null for all
	 * @param targetField the field shown with the target role, or null to keep the roles given
	 * @param labels labels replacing those of the StatXML, by field name, or null
	 */
	public static DataModel createDataModel(List<Field> fields, FieldFormats fieldFormats,
			List<String> selectedFields, String targetField, Map<String, String> labels) {
		DataModel dataModel = new DataModel();
		dataModel.setFieldFormats(fieldFormats);
		if (fields == null)
			return dataModel;
		for (Field field : fields) {
			if (selectedFields != null && !selectedFields.contains(field.getName()))
				continue;
			DataModel.FieldEntry entry = new DataModel.FieldEntry();
			entry.name = field.getName();
			entry.label = labels != null && labels.containsKey(field.getName()) ? labels.get(field.getName())
					: field.getDisplayLabel();
			entry.measure = field.getMeasure() == null ? null : field.getMeasure().toString();
			entry.storage = field.getStorage() == null ? null : field.getStorage().toString();
			if (targetField != null)
				entry.role = targetField.equals(field.getName()) ? "target" : "input";
			else
				entry.role = field.getRole() == null ? null : field.getRole().toString();
			if (field.getValueList() != null) {
				for (Value value : field.getValueList())
					entry.values.add(value.getValue());
			}
			dataModel.addField(entry);
		}
		return dataModel;
	}
}
