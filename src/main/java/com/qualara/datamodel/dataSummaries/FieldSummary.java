/*
 * Holds one field's weighted and unweighted valid, missing and invalid counts, plus optional
 * continuous and discrete statistics, and maps them to and from a FieldSummary element. readXml
 * fills every count from the attributes of the current start element, then reads the child
 * statistics. writeXml writes them back in the same shape through the SummaryXml helpers.
 */
package com.qualara.datamodel.dataSummaries;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Summary of one field: valid, missing and invalid counts (weighted, and unweighted), plus the
 * extended continuous or discrete statistics. XML: {@code <FieldSummary fieldName=".."
 * validCount=".." missingCount=".." invalidCount=".." unweightedValid=".." unweightedMissing=".."
 * unweightedInvalid=".."><ContinuousStatisticsExt .../><DiscreteStatisticsExt .../></FieldSummary>}.
 * validCount and missingCount are always written (0 when unknown), since readers require them.
 */
public class FieldSummary {
    protected String fieldName;
    /**
     * Each count is null when its attribute was absent or could not be parsed as a number.
     */
    protected Double validCount;
    protected Double missingCount;
    protected Double invalidCount;
    protected Double unweightedValid;
    protected Double unweightedMissing;
    protected Double unweightedInvalid;
    protected ContinuousStat continuousStatisticsExt;
    protected DiscreteStat discreteStatisticsExt;

    public FieldSummary() {
    }

    public String getFieldName() {
        return fieldName;
    }

    public Double getValidCount() {
        return validCount;
    }

    public Double getMissingCount() {
        return missingCount;
    }

    public Double getInvalidCount() {
        return invalidCount;
    }

    public Double getUnweightedValid() {
        return unweightedValid;
    }

    public Double getUnweightedMissing() {
        return unweightedMissing;
    }

    public Double getUnweightedInvalid() {
        return unweightedInvalid;
    }

    public ContinuousStat getContinuousStatisticsExt() {
        return continuousStatisticsExt;
    }

    void readXml(XMLStreamReader r) throws XMLStreamException {
        fieldName = SummaryXml.attr(r, "fieldName");
        // The attributes are read before nextTag moves on, since they belong to the start element
        // the reader is on when this is called.
        validCount = SummaryXml.doubleAttr(r, "validCount");
        missingCount = SummaryXml.doubleAttr(r, "missingCount");
        invalidCount = SummaryXml.doubleAttr(r, "invalidCount");
        unweightedValid = SummaryXml.doubleAttr(r, "unweightedValid");
        unweightedMissing = SummaryXml.doubleAttr(r, "unweightedMissing");
        unweightedInvalid = SummaryXml.doubleAttr(r, "unweightedInvalid");
        while (SummaryXml.nextTag(r) == XMLStreamConstants.START_ELEMENT) {
            String tag = r.getLocalName();
            // A repeated child of the same kind replaces the earlier one, and unknown children are
            // skipped whole.
            if (tag.equals("ContinuousStatisticsExt")) {
                continuousStatisticsExt = new ContinuousStat();
                continuousStatisticsExt.readXml(r);
            } else if (tag.equals("DiscreteStatisticsExt")) {
                discreteStatisticsExt = new DiscreteStat();
                discreteStatisticsExt.readXml(r);
            } else {
                SummaryXml.skipElement(r);
            }
        }
    }

    void writeXml(XMLStreamWriter w) throws XMLStreamException {
        w.writeStartElement("FieldSummary");
        SummaryXml.attr(w, "fieldName", fieldName);
        // A null valid or missing count is written as 0, so a summary read back after writing
        // shows 0 where it had null; the other counts are left out when null.
        SummaryXml.attr(w, "validCount", validCount != null ? validCount : Double.valueOf(0.0));
        SummaryXml.attr(w, "missingCount", missingCount != null ? missingCount : Double.valueOf(0.0));
        // Whole numbers lose their fraction: a count of 12.0 is written as 12, while 12.5 stays
        // 12.5.
        SummaryXml.attr(w, "invalidCount", invalidCount);
        SummaryXml.attr(w, "unweightedValid", unweightedValid);
        SummaryXml.attr(w, "unweightedMissing", unweightedMissing);
        SummaryXml.attr(w, "unweightedInvalid", unweightedInvalid);
        if (continuousStatisticsExt != null)
            continuousStatisticsExt.writeXml(w);
        if (discreteStatisticsExt != null)
            discreteStatisticsExt.writeXml(w);
        w.writeEndElement();
    }
}
