/*
 * Turns a finished estimate into StatXML on a caller-supplied writer. It writes a root element
 * with the version, then one LifetimeDistribution element with the record counts and the
 * algorithm. Inside that goes one SurvivalDistribution per entry of the estimate's distribution
 * map. The stratum and group indexes of each entry's key are turned back into text through the two
 * index-to-values maps given at construction, and each group result writes its own statistics as
 * child elements.
 */
package com.qualara.ac.km.output;

import com.qualara.ac.acbase.tuple.IIPair;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acxml.XMLExporter;
import com.qualara.ac.acxml.XMLHelper;
import com.qualara.ac.km.model.KMLTBaseGroupResult;
import com.qualara.ac.km.model.KMLTBaseOutputStats;
import com.qualara.datarecord.DataVal;

import java.util.ArrayList;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes a Kaplan-Meier or life table estimate as StatXML: the counts of the records, then one
 * SurvivalDistribution element per stratum and group, naming their values, with the vectors and
 * values of its survival table.
 */
public class KMLTStatXMLExporter implements XMLExporter {

    private final KMLTBaseOutputStats outputStats;
    /**
     * Index-to-values maps for strata and groups; either may be null, and then that attribute is
     * never written.
     */
    private final Map<Integer, ArrayList<DataVal>> index2Stratum;
    private final Map<Integer, ArrayList<DataVal>> index2Group;

    public KMLTStatXMLExporter(KMLTBaseOutputStats outputStats, Map<Integer, ArrayList<DataVal>> index2Stratum,
            Map<Integer, ArrayList<DataVal>> index2Group) {
        this.outputStats = outputStats;
        this.index2Stratum = index2Stratum;
        this.index2Group = index2Group;
    }

    @Override
    public void export(XMLStreamWriter xmlWriter) {
        try {
            xmlWriter.writeStartDocument();
            xmlWriter.writeStartElement("StatXML");
            XMLHelper.writeAttributeIfNotEmpty(xmlWriter, "version", "1.0");
            xmlWriter.writeStartElement("LifetimeDistribution");
            xmlWriter.writeAttribute("algorithm", outputStats.getAlgorithmType().name());
            xmlWriter.writeAttribute("totalCount", String.valueOf(outputStats.getTotalCount()));
            xmlWriter.writeAttribute("totalFrequency", String.valueOf(outputStats.getTotalFreq()));
            xmlWriter.writeAttribute("excludedCount", String.valueOf(outputStats.getExcludedUW()));
            xmlWriter.writeAttribute("excludedFrequency", String.valueOf(outputStats.getExcludedW()));
            // Entries come in the map's iteration order. The stratum and group attributes and
            // maxTime go before writeValues because a StAX writer accepts attributes only until
            // the first child element starts.
            for (Map.Entry<IIPair, KMLTBaseGroupResult> entry : outputStats.getGroupDestributions().entrySet()) {
                xmlWriter.writeStartElement("SurvivalDistribution");
                writeSlice(xmlWriter, "stratum", index2Stratum, entry.getKey().first);
                writeSlice(xmlWriter, "group", index2Group, entry.getKey().second);
                // A NaN maximum time leaves the attribute out instead of writing NaN.
                if (!Double.isNaN(entry.getValue().getMaxtime())) {
                    xmlWriter.writeAttribute("maxTime", XMLHelper.double2String(entry.getValue().getMaxtime()));
                }
                entry.getValue().writeValues(xmlWriter);
                xmlWriter.writeEndElement();
            }
            // Closes LifetimeDistribution; writeEndDocument then closes the still-open StatXML
            // element.
            xmlWriter.writeEndElement();
            xmlWriter.writeEndDocument();
        } catch (XMLStreamException e) {
            // Stream failures surface as an ACException carrying the StatXML export message.
            throw new ACException(e, ACMessages.STATXML_EXPORT_ERROR);
        }
    }

    private static void writeSlice(XMLStreamWriter xmlWriter, String name, Map<Integer, ArrayList<DataVal>> indexes,
            int index) throws XMLStreamException {
        // An index of -1 means the estimate has no strata or no groups; it, a null map or an index
        // without an entry all leave the attribute out.
        if (index == -1 || indexes == null || indexes.get(index) == null) {
            return;
        }
        StringBuilder text = new StringBuilder();
        for (DataVal value : indexes.get(index)) {
            if (text.length() > 0) {
                text.append(", ");
            }
            // Values are joined with ", " and a null value becomes empty text, so the values A,
            // null and 3 give "A, , 3".
            text.append(value == null || value.isNull() ? "" : String.valueOf(value.getUnderlyingValue()));
        }
        xmlWriter.writeAttribute(name, text.toString());
    }
}
