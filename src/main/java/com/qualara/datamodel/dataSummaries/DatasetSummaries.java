package com.qualara.datamodel.dataSummaries;

import com.qualara.datamodel.XmlWritable;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Summaries of a dataset, part of a data model. XML:
 * {@code <DatasetSummaries><FieldSummaries count="n"><FieldSummary .../>...</FieldSummaries>
 * </DatasetSummaries>}.
 */
public class DatasetSummaries implements XmlWritable {
    protected FieldSummaries fieldSummaries;

    public DatasetSummaries() {
    }

    public FieldSummaries getFieldSummaries() {
        return fieldSummaries;
    }

    /**
     * Reads a DatasetSummaries element into this object. The reader may stand on the element or
     * before it; it is left on the element's end. FieldSummary elements directly inside
     * DatasetSummaries are accepted too; unknown elements are skipped.
     */
    public void read(XMLStreamReader reader) throws XMLStreamException {
        while (!(reader.isStartElement() && reader.getLocalName().equals("DatasetSummaries")))
            SummaryXml.nextTag(reader);
        fieldSummaries = null;
        while (SummaryXml.nextTag(reader) == XMLStreamConstants.START_ELEMENT) {
            String tag = reader.getLocalName();
            if (tag.equals("FieldSummaries")) {
                if (fieldSummaries == null)
                    fieldSummaries = new FieldSummaries();
                fieldSummaries.readXml(reader);
            } else if (tag.equals("FieldSummary")) {
                if (fieldSummaries == null)
                    fieldSummaries = new FieldSummaries();
                fieldSummaries.add(reader);
            } else {
                SummaryXml.skipElement(reader);
            }
        }
    }

    @Override
    public void write(XMLStreamWriter writer) throws XMLStreamException {
        writer.writeStartElement("DatasetSummaries");
        if (fieldSummaries != null)
            fieldSummaries.writeXml(writer);
        writer.writeEndElement();
    }
}
