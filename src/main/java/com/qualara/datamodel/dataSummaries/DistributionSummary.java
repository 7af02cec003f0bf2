/*
 * Reads and writes one DistributionSummary element. readXml takes the discrete flag from the start
 * element and collects Cluster and Category children into two separate lists. writeXml puts every
 * cluster ahead of every category. Each list stays null until a child of its kind appears, and the
 * write path checks both lists for null.
 */
package com.qualara.datamodel.dataSummaries;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * The distribution of a field: bins (clusters) for a continuous field, categories for a discrete
 * one. XML: {@code <DistributionSummary discrete="true|false"><Cluster .../>...<Category .../>...
 * </DistributionSummary>}.
 */
public class DistributionSummary {
    protected boolean discrete;
    protected List<Cluster> clusters;
    protected List<Category> categories;

    public DistributionSummary() {
    }

    void readXml(XMLStreamReader r) throws XMLStreamException {
        String d = SummaryXml.attr(r, "discrete");
        // Only the text true, in any case, sets the flag; an absent attribute or any other text
        // gives false.
        discrete = d != null && d.equalsIgnoreCase("true");
        // The loop stops at the first end tag, so each child read must leave the reader on that
        // child's end tag, or this element would end early.
        while (SummaryXml.nextTag(r) == XMLStreamConstants.START_ELEMENT) {
            String tag = r.getLocalName();
            if (tag.equals("Cluster")) {
                if (clusters == null)
                    clusters = new ArrayList<Cluster>();
                Cluster c = new Cluster();
                c.readXml(r);
                clusters.add(c);
            } else if (tag.equals("Category")) {
                if (categories == null)
                    categories = new ArrayList<Category>();
                Category c = new Category();
                c.readXml(r);
                categories.add(c);
            } else {
                SummaryXml.skipElement(r);
            }
        }
    }

    void writeXml(XMLStreamWriter w) throws XMLStreamException {
        w.writeStartElement("DistributionSummary");
        w.writeAttribute("discrete", String.valueOf(discrete));
        if (clusters != null) {
            for (Cluster c : clusters)
                c.writeXml(w);
        }
        if (categories != null) {
            // The sum of every category's count is passed to each category's write; counts 3 and 7
            // pass 10 to both.
            double total = 0.0;
            for (Category c : categories)
                total += c.count;
            for (Category c : categories)
                c.writeXml(w, total);
        }
        w.writeEndElement();
    }
}
