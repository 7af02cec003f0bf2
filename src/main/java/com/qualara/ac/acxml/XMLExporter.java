package com.qualara.ac.acxml;

import javax.xml.stream.XMLStreamWriter;

/**
 * Writes one XML document (a PMML or StatXML model) to a writer. XMLHelper.writePMML2Container and
 * writeStatXML2Container hand the exporter a writer on a new container entry and close it after.
 * Failures are reported as unchecked ACException.
 */
public interface XMLExporter {

    /**
     * Writes the whole document, from the start of the document to its end.
     */
    void export(XMLStreamWriter xmlWriter);
}
