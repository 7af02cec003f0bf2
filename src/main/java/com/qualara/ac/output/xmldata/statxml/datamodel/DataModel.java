/*
 * Holds a dataset's field list and five record counts, and writes them out as a DataModel element
 * through a StAX XMLStreamWriter. Lookups search the same field list three ways: by exact name, by
 * name ignoring case, and by the target role. Each lookup returns the first match or null. Getters
 * and setters carry @Path xpaths that name a location for each value. write emits the counts first
 * and then hands each field to Field.write. The field list must be set before the lookups or
 * getFieldCount are called, because none of them checks it for null.
 */
package com.qualara.ac.output.xmldata.statxml.datamodel;

import com.qualara.ac.output.xmldata.copyright.Copyright;
import com.qualara.ac.output.xmldata.statxml.datasummary.DatasetSummaries;
import com.qualara.ac.output.xmlhelper.annotation.Ignored;
import com.qualara.ac.output.xmlhelper.annotation.Path;

import java.util.List;

import javax.xml.stream.XMLStreamWriter;

@Copyright
public class DataModel {
    private List<Field> fieldList;
    private FieldFormats fieldFormats;
    private DatasetSummaries datasetSummaries;
    // Record Counts
    private int badWeightCount = 0;
    private int droppedCount = 0;
    private int unweightedCount = 0;
    private int weightedCount = 0;
    private int weightedDroppedCount = 0;

    /**
     * Returns the first field whose name matches exactly, with case counted, or null when none
     * matches; unlike toField, "Age" will not find a field named "age".
     */
    public Field getFieldByName(String fieldName) {
        for (Field f : fieldList) {
            if (f.getName().equals(fieldName)) {
                return f;
            }
        }
        return null;
    }

    @Ignored
    public int getFieldCount() {
        return fieldList.size();
    }

    @Path(xpath = "Fields/Field")
    public List<Field> getFieldList() {
        return fieldList;
    }

    @Path(xpath = "Fields/Field")
    public void setFieldList(
            List<Field> fieldList) {
        this.fieldList = fieldList;
    }

    @Path(xpath = "DatasetSummaries")
    public DatasetSummaries getDatasetSummaries() {
        return datasetSummaries;
    }

    @Path(xpath = "DatasetSummaries")
    public void setDatasetSummaries(
            DatasetSummaries datasetSummaries) {
        this.datasetSummaries = datasetSummaries;
    }

    public void write(XMLStreamWriter xmlwriter) {
        try {
            xmlwriter.writeStartElement("DataModel");

            xmlwriter.writeStartElement("RecordCounts");
            // The + "" turns the int into its decimal text, e.g. 12 becomes "12".
            xmlwriter.writeAttribute("weightedCount", weightedCount + "");
            xmlwriter.writeAttribute("unweightedCount", unweightedCount + "");
            xmlwriter.writeAttribute("droppedCount", droppedCount + "");
            xmlwriter.writeAttribute("badWeightCount", badWeightCount + "");
            xmlwriter.writeAttribute("weightedDroppedCount", weightedDroppedCount + "");
            xmlwriter.writeEndElement();

            // A null or empty list writes no Fields element at all, rather than an empty one.
            if (fieldList != null && fieldList.size() > 0) {
                xmlwriter.writeStartElement("Fields");
                XMLHelper.writeIfNotNull(xmlwriter, "count", String.valueOf(fieldList.size()));
                // The caseSensitive flag is written as "true" whatever the fields contain.
                XMLHelper.writeIfNotNull(xmlwriter, "caseSensitive", String.valueOf(true));
                for (Field field : fieldList) {
                    field.write(xmlwriter);
                }
                xmlwriter.writeEndElement();
            }
            // Closes DataModel; each writeEndElement closes the most recently opened element, so
            // the end calls must match the start calls one for one.
            xmlwriter.writeEndElement();
        } catch (Exception ex) {
            // XMLStreamException is checked, so any failure is rethrown unchecked with the
            // original as its cause.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Returns the first field whose role is target, or null if none is; a later field with the
     * target role is never reached.
     */
    public Field getTarget() {
        List<Field> fieldList = getFieldList();
        for (Field f : fieldList) {
            if (f.getRole() == Field.Role_Type.target) {
                return f;
            }
        }
        return null;
    }

    /**
     * Case-insensitive counterpart of getFieldByName: "AGE" and "age" both find a field named
     * "Age", and the earliest of several such names wins.
     */
    public Field toField(String name) {
        List<Field> fieldList = getFieldList();
        for (Field f : fieldList) {
            if (f.getName().equalsIgnoreCase(name)) {
                return f;
            }
        }
        return null;
    }

    public int getBadWeightCount() {
        return badWeightCount;
    }

    public int getDroppedCount() {
        return droppedCount;
    }

    public int getUnweightedCount() {
        return unweightedCount;
    }

    public int getWeightedCount() {
        return weightedCount;
    }

    public int getWeightedDroppedCount() {
        return weightedDroppedCount;
    }

    @Path(xpath = "RecordCounts/@badWeightCount")
    public void setBadWeightCount(int badWeightCount) {
        this.badWeightCount = badWeightCount;
    }

    @Path(xpath = "RecordCounts/@droppedCount")
    public void setDroppedCount(int droppedCount) {
        this.droppedCount = droppedCount;
    }

    @Path(xpath = "RecordCounts/@unweightedCount")
    public void setUnweightedCount(int unweightedCount) {
        this.unweightedCount = unweightedCount;
    }

    @Path(xpath = "RecordCounts/@weightedCount")
    public void setWeightedCount(int weightedCount) {
        this.weightedCount = weightedCount;
    }

    @Path(xpath = "RecordCounts/@weightedDroppedCount")
    public void setWeightedDroppedCount(int weightedDroppedCount) {
        this.weightedDroppedCount = weightedDroppedCount;
    }

    public FieldFormats getFieldFormats() {
        return fieldFormats;
    }

    public void setFieldFormats(FieldFormats fieldFormats) {
        this.fieldFormats = fieldFormats;
    }
}
