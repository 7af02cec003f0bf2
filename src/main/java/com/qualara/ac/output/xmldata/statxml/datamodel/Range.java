/*
 * Holds two bound strings and can write itself back out as XML. The bounds stay text, so no
 * numeric order between them is checked.
 */
package com.qualara.ac.output.xmldata.statxml.datamodel;

import com.qualara.ac.output.xmldata.copyright.Copyright;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * A range of values a field takes, both bounds included.
 */
@Copyright
public class Range {
    private String lowerBound;
    private String upperBound;

    public String getLowerBound() {
        return lowerBound;
    }

    public void setLowerBound(String lowerBound) {
        this.lowerBound = lowerBound;
    }

    public String getUpperBound() {
        return upperBound;
    }

    public void setUpperBound(String upperBound) {
        this.upperBound = upperBound;
    }

    /**
     * Writes an empty Range element carrying only the bounds that are set: lower "1" with upper
     * null gives a single lowerBound attribute, and both null give a Range with no attributes.
     */
    public void writeValue(XMLStreamWriter xmlwriter) throws XMLStreamException {
        xmlwriter.writeStartElement("Range");
        XMLHelper.writeIfNotNull(xmlwriter, "lowerBound", lowerBound);
        XMLHelper.writeIfNotNull(xmlwriter, "upperBound", upperBound);
        xmlwriter.writeEndElement();
    }
}
