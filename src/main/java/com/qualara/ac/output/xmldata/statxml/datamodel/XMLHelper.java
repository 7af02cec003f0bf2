package com.qualara.ac.output.xmldata.statxml.datamodel;

import com.qualara.ac.output.xmldata.copyright.Copyright;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

@Copyright
public class XMLHelper {

    private XMLHelper() {
    }

    /**
     * Writes the attribute with the text of value, unless value is null.
     */
    public static void writeIfNotNull(XMLStreamWriter xmlwriter, String name, Object value) throws XMLStreamException {
        if (value != null) {
            xmlwriter.writeAttribute(name, value.toString());
        }
    }
}
