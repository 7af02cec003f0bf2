/*
 * Carries the six summary numbers of one continuous field and copies them between its fields and
 * the attributes of one ContinuousStatistics element. It has no child content, so reading takes
 * only attributes and writing emits an element with attributes only.
 */
package com.qualara.datamodel;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Summary statistics of a continuous field; absent statistics are null. sumFreqWts is the sum of
 * frequency weights, sumCompWts the sum of frequency times analysis weights. XML:
 * {@code <ContinuousStatistics sumFreqWts=".." sumCompWts=".." minimum=".." maximum=".." mean=".."
 * variance=".."/>}.
 */
public class ContinuousStatistics {
    protected Double sumFreqWts;
    /**
     * With frequency weights 2 and 3 and analysis weights 1 and 0.5, sumFreqWts is 5 and
     * sumCompWts is 2*1 + 3*0.5 = 3.5; the two are equal whenever every analysis weight is 1.
     */
    protected Double sumCompWts;
    protected Double minimum;
    protected Double maximum;
    protected Double mean;
    protected Double variance;

    public ContinuousStatistics() {
    }

    public Double getSumFreqWts() {
        return sumFreqWts;
    }

    public Double getSumCompWts() {
        return sumCompWts;
    }

    public Double getMinimum() {
        return minimum;
    }

    public Double getMaximum() {
        return maximum;
    }

    public Double getMean() {
        return mean;
    }

    public Double getVariance() {
        return variance;
    }

    /**
     * All six attributes are taken while the reader is still on the start element; skipElement has
     * to come last, because once the reader moves on the attributes can no longer be read.
     */
    void readXml(XMLStreamReader r, boolean strict) throws XMLStreamException {
        sumFreqWts = XmlSupport.doubleAttr(r, "sumFreqWts", strict);
        sumCompWts = XmlSupport.doubleAttr(r, "sumCompWts", strict);
        minimum = XmlSupport.doubleAttr(r, "minimum", strict);
        maximum = XmlSupport.doubleAttr(r, "maximum", strict);
        mean = XmlSupport.doubleAttr(r, "mean", strict);
        variance = XmlSupport.doubleAttr(r, "variance", strict);
        XmlSupport.skipElement(r);
    }

    /**
     * Uses the same six attribute names that readXml looks up, so an element written here can be
     * read back by readXml.
     */
    void writeXml(XMLStreamWriter w) throws XMLStreamException {
        w.writeStartElement("ContinuousStatistics");
        XmlSupport.attr(w, "sumFreqWts", sumFreqWts);
        XmlSupport.attr(w, "sumCompWts", sumCompWts);
        XmlSupport.attr(w, "minimum", minimum);
        XmlSupport.attr(w, "maximum", maximum);
        XmlSupport.attr(w, "mean", mean);
        XmlSupport.attr(w, "variance", variance);
        w.writeEndElement();
    }
}
