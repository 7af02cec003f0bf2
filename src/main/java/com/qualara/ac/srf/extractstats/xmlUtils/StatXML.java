/*
 * Holds four SAX processor objects, for record counts, fields, field summaries and bivariate
 * summaries. StatXMLParser registers all four with one XMLContentHandler, so a single parse fills
 * them in place. Equality and hashing cover exactly these four. Version and type are not stored:
 * the setters do nothing and the getters return null.
 */
package com.qualara.ac.srf.extractstats.xmlUtils;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.srf.extractstats.SRFStatisticsCollectionUtils;
import com.qualara.ac.srf.extractstats.saxhelper.BivariateSummariesSAXProcessor;
import com.qualara.ac.srf.extractstats.saxhelper.FieldSummariesSAXProcessor;
import com.qualara.ac.srf.extractstats.saxhelper.FieldsSAXProcessor;
import com.qualara.ac.srf.extractstats.saxhelper.RecordCountsSAXProcessor;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Objects;

/**
 *         This class is stat XML model which we need extract information from
 *         statistic xml file.
 */
public class StatXML extends AbstractXML implements ACSerializable {
    private static final long serialVersionUID = 8612465556368478376L;

    public StatXML() {
    }

    /**
     * These are package-private and created at construction, so a parser can register them before
     * parsing. readObject replaces all four.
     */
    RecordCountsSAXProcessor recordcounts = new RecordCountsSAXProcessor();
    FieldsSAXProcessor fields = new FieldsSAXProcessor();
    FieldSummariesSAXProcessor fieldsummaries = new FieldSummariesSAXProcessor();
    BivariateSummariesSAXProcessor bivariatesummaries = new BivariateSummariesSAXProcessor();

    public RecordCountsSAXProcessor getRecordCounts() {
        return this.recordcounts;
    }

    public FieldsSAXProcessor getFields() {
        return this.fields;
    }

    public FieldSummariesSAXProcessor getFieldsSummaries() {
        return this.fieldsummaries;
    }

    public BivariateSummariesSAXProcessor getBivariateSummaries() {
        return this.bivariatesummaries;
    }

    /**
     * Does nothing; getVersion returns null whatever is passed here.
     */
    @Override
    public void setVersion(String ver) {
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        StatXML other = (StatXML) obj;
        // Each processor is compared null-safely, so two instances are equal only if all four
        // match.
        if (bivariatesummaries == null) {
            if (other.bivariatesummaries != null)
                return false;
        } else if (!bivariatesummaries.equals(other.bivariatesummaries))
            return false;
        if (fields == null) {
            if (other.fields != null)
                return false;
        } else if (!fields.equals(other.fields))
            return false;
        if (fieldsummaries == null) {
            if (other.fieldsummaries != null)
                return false;
        } else if (!fieldsummaries.equals(other.fieldsummaries))
            return false;
        if (recordcounts == null) {
            if (other.recordcounts != null)
                return false;
        } else if (!recordcounts.equals(other.recordcounts))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal objects get equal hashes.
        // Objects.hash accepts null fields.
        return Objects.hash(bivariatesummaries, fields, fieldsummaries, recordcounts);
    }

    @Override
    public String getVersion() {
        return null;
    }

    /**
     * Ignored as well; getType returns null.
     */
    @Override
    public void setType(XMLType type) {
    }

    @Override
    public XMLType getType() {
        return null;
    }

    /**
     * Serialize inner object
     */
    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        // Written in the order fields, record counts, field summaries, bivariate summaries, which
        // differs from declaration order. readObject reads the sequential stream in this same
        // order. Changing one order without the other would hand one processor's bytes to another
        // processor's reader.
        SRFStatisticsCollectionUtils.writeObject(FieldsSAXProcessor.class,
                fields, dataOutput);
        SRFStatisticsCollectionUtils.writeObject(
                RecordCountsSAXProcessor.class, recordcounts, dataOutput);
        SRFStatisticsCollectionUtils.writeObject(
                FieldSummariesSAXProcessor.class, fieldsummaries, dataOutput);
        SRFStatisticsCollectionUtils
                .writeObject(BivariateSummariesSAXProcessor.class,
                        bivariatesummaries, dataOutput);
    }

    /**
     * Deserialize inner object
     */
    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        // Assigns each processor from the stream in the write order and returns this instance.
        this.fields = SRFStatisticsCollectionUtils
                .readObject(FieldsSAXProcessor.class, dataInput);
        this.recordcounts = SRFStatisticsCollectionUtils
                .readObject(RecordCountsSAXProcessor.class, dataInput);
        this.fieldsummaries = SRFStatisticsCollectionUtils
                .readObject(FieldSummariesSAXProcessor.class, dataInput);
        this.bivariatesummaries = SRFStatisticsCollectionUtils
                .readObject(BivariateSummariesSAXProcessor.class, dataInput);
        return this;
    }
}
