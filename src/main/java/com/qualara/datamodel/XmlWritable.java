package com.qualara.datamodel;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * A part of the data model that writes itself as one XML element (with its children) at the
 * writer's current position. DataModel, Fields, RecordCounts, FieldFormats, FieldGroups and
 * DatasetSummaries implement it, so a StatXML writer can place any of them.
 */
public interface XmlWritable {
    void write(XMLStreamWriter writer) throws XMLStreamException;
}
