/*
 * Carries summary statistics of a continuous field and reads and writes them as a
 * ContinuousStatisticsExt element. readXml takes the five numbers from attributes, then reads
 * DistributionSummary and Percentiles children and skips any other child. writeXml writes the
 * stored numbers, a derived coefficient of variation, and the children that are present. Any
 * coefficientVariation attribute in the input is not read, so a written one is always recomputed
 * from the stored values.
 */
package com.qualara.datamodel.dataSummaries;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Extended statistics of a continuous field; absent statistics are null. XML:
 * {@code <ContinuousStatisticsExt minimum=".." maximum=".." mean=".." stdDev=".." variance=".."
 * coefficientVariation=".."><DistributionSummary .../><Percentiles .../></ContinuousStatisticsExt>}.
 * The coefficient of variation (standard deviation over mean) is derived when written.
 */
public class ContinuousStat {
    protected Double minimum;
    protected Double maximum;
    protected Double mean;
    protected Double stdDev;
    protected Double variance;
    protected DistributionSummary distributionSummary;
    protected Percentiles percentiles;

    public ContinuousStat() {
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

    public Double getStdDev() {
        return stdDev;
    }

    public Double getVariance() {
        return variance;
    }

    /**
     * Attributes must be read before the loop, because the first nextTag call moves the reader off
     * the start element. A later DistributionSummary or Percentiles child replaces an earlier one.
     */
    void readXml(XMLStreamReader r) throws XMLStreamException {
        minimum = SummaryXml.doubleAttr(r, "minimum");
        maximum = SummaryXml.doubleAttr(r, "maximum");
        mean = SummaryXml.doubleAttr(r, "mean");
        stdDev = SummaryXml.doubleAttr(r, "stdDev");
        variance = SummaryXml.doubleAttr(r, "variance");
        while (SummaryXml.nextTag(r) == XMLStreamConstants.START_ELEMENT) {
            String tag = r.getLocalName();
            if (tag.equals("DistributionSummary")) {
                distributionSummary = new DistributionSummary();
                distributionSummary.readXml(r);
            } else if (tag.equals("Percentiles")) {
                percentiles = new Percentiles();
                percentiles.readXml(r);
            } else {
                SummaryXml.skipElement(r);
            }
        }
    }

    void writeXml(XMLStreamWriter w) throws XMLStreamException {
        w.writeStartElement("ContinuousStatisticsExt");
        SummaryXml.attr(w, "minimum", minimum);
        SummaryXml.attr(w, "maximum", maximum);
        SummaryXml.attr(w, "mean", mean);
        SummaryXml.attr(w, "stdDev", stdDev);
        SummaryXml.attr(w, "variance", variance);
        // Uses stdDev when it is stored, otherwise the square root of a non-negative variance. For
        // example, variance 4 with no stdDev gives 2, and a negative variance gives no deviation.
        Double sd = stdDev != null ? stdDev
                : (variance != null && variance.doubleValue() >= 0 ? Double.valueOf(Math.sqrt(variance)) : null);
        // Skipped for a zero or NaN mean or a NaN deviation. For example, stdDev 2 and mean 8
        // write 0.25, while mean 0 writes nothing.
        if (sd != null && mean != null && mean.doubleValue() != 0.0 && !sd.isNaN() && !mean.isNaN())
            SummaryXml.attr(w, "coefficientVariation", Double.valueOf(sd / mean));
        if (distributionSummary != null)
            distributionSummary.writeXml(w);
        if (percentiles != null)
            percentiles.writeXml(w);
        w.writeEndElement();
    }
}
