/*
 * Carries the category distribution of a categorical field and reads and writes it as a
 * DiscreteStatisticsExt element holding an optional DistributionSummary.
 */
package com.qualara.datamodel.dataSummaries;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Extended statistics of a categorical field: its category distribution. XML:
 * {@code <DiscreteStatisticsExt><DistributionSummary discrete="true">...</DistributionSummary>
 * </DiscreteStatisticsExt>}.
 */
public class DiscreteStat {
    protected DistributionSummary distributionSummary;

    public DiscreteStat() {
    }

    /**
     * Reads child elements up to the element's end tag. Attributes on the element are ignored, a
     * later DistributionSummary replaces an earlier one, and other children are skipped.
     */
    void readXml(XMLStreamReader r) throws XMLStreamException {
        while (SummaryXml.nextTag(r) == XMLStreamConstants.START_ELEMENT) {
            if (r.getLocalName().equals("DistributionSummary")) {
                distributionSummary = new DistributionSummary();
                distributionSummary.readXml(r);
            } else {
                SummaryXml.skipElement(r);
            }
        }
    }

    void writeXml(XMLStreamWriter w) throws XMLStreamException {
        w.writeStartElement("DiscreteStatisticsExt");
        // Without a distribution, an empty element is written.
        if (distributionSummary != null)
            distributionSummary.writeXml(w);
        w.writeEndElement();
    }
}
