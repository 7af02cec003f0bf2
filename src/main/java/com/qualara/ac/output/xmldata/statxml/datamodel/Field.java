/*
 * Describes one dataset field: its name, measurement level, storage type and role, optional label
 * and limits, and lists of values, value labels, missing values and ranges. It writes itself as a
 * Field element. Two value lists coexist here. getValueList and getValueCount prefer the value
 * labels whenever that list is non-empty, while getValueByValue, getValueListAsString and write
 * use only the plain value list. Missing values and ranges are written after the values, and each
 * item goes through its own writer. Equality and hashing rest on the name alone.
 */
package com.qualara.ac.output.xmldata.statxml.datamodel;

import com.qualara.ac.output.xmldata.copyright.Copyright;
import com.qualara.ac.output.xmlhelper.annotation.Ignored;
import com.qualara.ac.output.xmlhelper.annotation.Path;

import java.util.List;

import javax.xml.stream.XMLStreamWriter;

@Copyright
public class Field {
    public enum Field_Type {
        continuous, categorical, ordinal, flag, discrete, typeless, unknown,
        nominal
    };

    public enum Field_Storage {
        integer, real, string, date, time, timestamp, unknown, currency;
        /**
         * Only string and unknown count as non-numeric, so date, time and timestamp report true
         * alongside integer, real and currency.
         */
        public boolean isNumeric() {
            return !(this == Field_Storage.string || this == Field_Storage.unknown);
        }
    }

    public enum Role_Type {
        input,
        target,
        both,
        partition,
        split,
        freqWeight,
        recordId,
        none,
        measure,
        attribute,
        exlude
    }

    private String name;
    private Field_Type measure;
    private Field_Storage storage;
    private Role_Type role;
    private Integer maxStringLength;
    private String displayLabel;
    private String subRole;
    private List<Value> valueList;
    private List<Value> valueLabels;
    private FieldFormats fieldFormat;
    private List<Value> missingPlainValues;
    private List<Range> rangeList;
    private BaseField baseField;

    public BaseField getBaseField() {
        return baseField;
    }

    public void setBaseField(BaseField baseField) {
        this.baseField = baseField;
    }

    /**
     * A null list is treated as empty, giving 0 instead of throwing.
     */
    public int getMissingPlainValueCount() {
        return missingPlainValues == null ? 0 : missingPlainValues.size();
    }

    @Path(xpath = "MissingValues/Values/Value")
    public List<Value> getMissingPlainValues() {
        return missingPlainValues;
    }

    @Path(xpath = "MissingValues/Values/Value")
    public void setMissingPlainValues(
            List<Value> valueList) {
        this.missingPlainValues = valueList;
    }

    /**
     * Searches only the plain value list, never the value labels, and matches exactly, with case
     * counted; a null or empty list returns null without looping.
     */
    public Value getValueByValue(String value) {
        if (null == valueList || valueList.size() == 0)
            return null;
        for (Value v : valueList) {
            if (v.getValue().equals(value)) {
                return v;
            }
        }
        return null;
    }

    /**
     * Indexes the list chosen by getValueList, so when value labels are present index 0 is the
     * first label, not the first plain value; an index outside 0 to getValueCount minus 1 throws.
     */
    public Value indexToValue(int index) {
        return getValueList().get(index);
    }

    @Ignored
    public int getValueCount() {
        // Value labels win when non-empty: with three plain values and two labels the count is 2;
        // with no labels it falls back to the plain list, or 0 if that is null.
        if (valueLabels != null && !valueLabels.isEmpty()) {
            return valueLabels.size();
        }
        return valueList == null ? 0 : valueList.size();
    }

    public List<Value> getValueList() {
        // Uses the same precedence as getValueCount, so the returned list and the count agree;
        // returns null when both lists are null.
        if (valueLabels != null && !valueLabels.isEmpty()) {
            return valueLabels;
        }
        return valueList;
    }

    @Path(xpath = "Values/Value")
    public void setValueList(
            List<Value> valueList) {
        this.valueList = valueList;
    }

    @Path(xpath = "ValueLabels/Values/Value")
    public void setValueLabels(
            List<Value> valueLabelsList) {
        this.valueLabels = valueLabelsList;
    }

    public List<Value> getValueLabels() {
        return valueLabels;
    }

    @Ignored
    public String[] getValueListAsString() {
        // Reads only the plain value list, and gives an empty array rather than null when that
        // list is unset.
        if (valueList == null) {
            return new String[0];
        }
        String[] values = new String[valueList.size()];
        // e.g. values "1" and "2" give the array {"1", "2"}, in list order.
        for (int i = 0; i < valueList.size(); i++) {
            values[i] = valueList.get(i).getValue();
        }
        return values;
    }

    @Path(xpath = "FieldFormat")
    public FieldFormats getFieldFormats() {
        return fieldFormat;
    }

    @Path(xpath = "FieldFormat")
    public void setFieldFormats(FieldFormats fieldFormats) {
        this.fieldFormat = fieldFormats;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Field_Type getMeasure() {
        return measure;
    }

    public void setMeasure(Field_Type measure) {
        this.measure = measure;
    }

    public Field_Storage getStorage() {
        return storage;
    }

    public void setStorage(Field_Storage storage) {
        this.storage = storage;
    }

    public Role_Type getRole() {
        return role;
    }

    public void setRole(Role_Type role) {
        this.role = role;
    }

    public Integer getMaxStringLength() {
        return maxStringLength;
    }

    public void setMaxStringLength(Integer maxStringLength) {
        this.maxStringLength = maxStringLength;
    }

    public String getDisplayLabel() {
        return displayLabel;
    }

    public void setDisplayLabel(String displayLabel) {
        this.displayLabel = displayLabel;
    }

    public String getSubRole() {
        return subRole;
    }

    public void setSubRole(String subRole) {
        this.subRole = subRole;
    }

    public void write(XMLStreamWriter xmlwriter) {
        try {
            xmlwriter.writeStartElement("Field");

            // These seven properties are passed on before any child element is opened, so whatever
            // they write belongs to the Field start tag rather than to a child.
            XMLHelper.writeIfNotNull(xmlwriter, "measure", measure);
            XMLHelper.writeIfNotNull(xmlwriter, "name", name);
            XMLHelper.writeIfNotNull(xmlwriter, "role", role);
            XMLHelper.writeIfNotNull(xmlwriter, "storage", storage);

            XMLHelper.writeIfNotNull(xmlwriter, "maxStringLength", maxStringLength);
            XMLHelper.writeIfNotNull(xmlwriter, "displayLabel", displayLabel);
            XMLHelper.writeIfNotNull(xmlwriter, "subRole", subRole);
            // Only the plain value list is written here; value labels set through setValueLabels
            // do not appear in this output.
            if (valueList != null && valueList.size() > 0) {
                xmlwriter.writeStartElement("Values");
                XMLHelper.writeIfNotNull(xmlwriter, "count", String.valueOf(valueList.size()));
                for (Value value : valueList) {
                    value.writeValue(xmlwriter);
                }
                xmlwriter.writeEndElement();
            }
            if (missingPlainValues != null && missingPlainValues.size() > 0) {
                // Missing values nest one level deeper, MissingValues then Values, so two end
                // calls are needed below to close them.
                xmlwriter.writeStartElement("MissingValues");
                xmlwriter.writeStartElement("Values");
                XMLHelper.writeIfNotNull(xmlwriter, "count", String.valueOf(missingPlainValues.size()));
                for (Value value : missingPlainValues) {
                    value.writeValue(xmlwriter);
                }
                xmlwriter.writeEndElement();
                xmlwriter.writeEndElement();
            }
            if (rangeList != null && rangeList.size() > 0) {
                // Each range writes its own element directly inside Field, and no wrapping list
                // element is added here.
                for (Range value : rangeList) {
                    value.writeValue(xmlwriter);
                }
            }
            xmlwriter.writeEndElement();
        } catch (Exception ex) {
            // Any writer failure is rethrown unchecked with its cause kept, so callers need no
            // checked-exception handling.
            throw new IllegalStateException("Failed to write Field element", ex);
        }
    }

    @Override
    public boolean equals(Object compareObj) {
        if (this == compareObj) {
            return true;
        }

        if (compareObj == null) {
            return false;
        }

        if (!(compareObj instanceof Field)) {
            return false;
        }

        Field field = (Field) compareObj;
        // Equality uses the name alone: two fields named "Age" are equal even if their role or
        // storage differs.
        return getName().equals(field.getName());
    }

    @Override
    public int hashCode() {
        // Hashes the same name that equals compares, with 0 for a null name, so equal fields share
        // a hash.
        return getName() == null ? 0 : getName().hashCode();
    }

    public void setRangeList(List<Range> rangeList) {
        this.rangeList = rangeList;
    }

    public List<Range> getRangeList() {
        return rangeList;
    }
}
