package com.qualara.ac.srf.extractstats.saxhelper;

import com.qualara.ac.acbase.serialization.ACSerializable;

import org.xml.sax.Attributes;

/**
 * Collects what one element of an XML document holds. {@link XMLContentHandler} hands it every
 * element from the one at {@link #getElementPath()} down to that element's end.
 */
public interface SAXProcessor extends ACSerializable {
    /**
     * @return the path of the element this processor reads, as {@link XMLPath} writes it
     */
    String getElementPath();

    void startElement(String qName, Attributes attributes);

    /**
     * @param text the text directly inside the element
     */
    void endElement(String qName, String text);
}
