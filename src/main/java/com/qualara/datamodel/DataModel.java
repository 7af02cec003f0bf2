package com.qualara.datamodel;

import com.qualara.datamodel.dataSummaries.DatasetSummaries;
import com.qualara.utilities.format.FormatWriter;
import com.qualara.utilities.functional.Function1;
import com.qualara.utilities.graph.MetaGraphBuilder;
import com.qualara.utilities.graph.PropertyGraph;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Describes the records of a record channel: their fields, plus optional field formats, field
 * groups, record counts and dataset summaries. A new DataModel has no fields. Callers build models
 * with DataModel.Builder, with the constructors, or by subclassing anonymously and assigning the
 * protected parts in an instance initializer.
 * <p>
 * XML (the StatXML data model):
 * <pre>
 * &lt;DataModel&gt;
 *   &lt;FieldFormats .../&gt;  &lt;FieldGroups .../&gt;  (optional, kept as read)
 *   &lt;RecordCounts weightedCount=".." unweightedCount=".." .../&gt;  (optional)
 *   &lt;Fields count="2" caseSensitive="true"&gt;
 *     &lt;Field name="age" storage="integer" measure="continuous" role="input"/&gt;
 *     &lt;Field name="region" storage="string" measure="nominal" role="input"&gt;
 *       &lt;Values count="2"&gt;&lt;Value value="N" displayLabel="North"/&gt;&lt;Value value="S"/&gt;&lt;/Values&gt;
 *       &lt;MissingValues&gt;&lt;Values count="1"&gt;&lt;Value value="?"/&gt;&lt;/Values&gt;&lt;/MissingValues&gt;
 *     &lt;/Field&gt;
 *   &lt;/Fields&gt;
 *   &lt;DatasetSummaries&gt;...&lt;/DatasetSummaries&gt;  (optional)
 *   &lt;MetaGraphs&gt;...&lt;/MetaGraphs&gt;  (optional, see MetaGraphBuilder)
 * &lt;/DataModel&gt;
 * </pre>
 * Storage spellings: integer, real, string, date, time, timestamp, unknown. Measure: continuous,
 * nominal, ordinal, flag, discrete, typeless, unknown. Role: input, target, both, partition,
 * split, freqWeight, recordId, none. Structure: primitive, list. Spellings are matched ignoring
 * case. When reading, a field needs a name; a missing role means input, a missing structure
 * primitive, a missing measure follows the storage (string: nominal, unknown: unknown, others:
 * continuous) and a missing storage follows the measure (continuous: real, typeless: unknown,
 * others: string).
 */
public class DataModel implements XmlWritable, FormatWriter<XMLStreamWriter> {
    protected Fields fields = new Fields();
    protected FieldFormats fieldFormats;
    protected FieldGroups fieldGroups;
    protected RecordCounts recordCounts;
    protected DatasetSummaries dataSummaries;
    protected MetaGraphBuilder graphBuilder;

    public DataModel() {
    }

    public DataModel(Fields fields) {
        this.fields = fields == null ? new Fields() : fields;
    }

    /**
     * A model with the same parts as the given one (the part objects are shared, not copied).
     */
    public DataModel(DataModel other) {
        if (other != null) {
            this.fields = other.fields;
            this.fieldFormats = other.fieldFormats;
            this.fieldGroups = other.fieldGroups;
            this.recordCounts = other.recordCounts;
            this.dataSummaries = other.dataSummaries;
            this.graphBuilder = other.graphBuilder;
        }
    }

    public Fields getFields() {
        return fields;
    }

    public FieldFormats getFieldFormats() {
        return fieldFormats;
    }

    public FieldGroups getFieldGroups() {
        return fieldGroups;
    }

    public RecordCounts getRecordCounts() {
        return recordCounts;
    }

    public DatasetSummaries getDataSummaries() {
        return dataSummaries;
    }

    /**
     * The metadata graphs of this model (e.g. a taxonomy of categories), or null when it has none.
     */
    public MetaGraphBuilder getMetaGraphBuilder() {
        return graphBuilder;
    }

    /**
     * The metadata graph with the given name ("" is the default graph), or null when the model has
     * no such graph.
     */
    public PropertyGraph getMetaGraph(String name) {
        return graphBuilder == null ? null : graphBuilder.getGraph(name);
    }

    /**
     * A new model whose fields are this model's fields passed through fun, in order (a null
     * result drops the field); the other parts are shared with this model.
     */
    public DataModel map(Function1<Field, Field> fun) {
        final Fields mapped = new Fields();
        mapped.isCaseSensitive = fields.isCaseSensitive;
        mapped.isCaseSensitiveSet = fields.isCaseSensitiveSet;
        for (Field f : fields)
            mapped.addField(fun.apply(f));
        DataModel result = new DataModel(this);
        result.fields = mapped;
        return result;
    }

    /**
     * A new model with the given fields appended after this model's fields; the other parts are
     * shared with this model, and this model is not changed.
     */
    public DataModel withFields(Field... moreFields) {
        final Fields extended = new Fields();
        extended.isCaseSensitive = fields.isCaseSensitive;
        extended.isCaseSensitiveSet = fields.isCaseSensitiveSet;
        extended.addField(fields);
        for (Field f : moreFields)
            extended.addField(f);
        DataModel result = new DataModel(this);
        result.fields = extended;
        return result;
    }

    /**
     * Replaces this model's content with the model in the XML document, reading forgivingly (see
     * the class comment). Unreadable XML is an IllegalArgumentException.
     */
    public void fromXMLString(String xml) {
        fromXMLString(xml, false);
    }

    /**
     * Like fromXMLString(String), but with validate set the document must be exactly a data
     * model: the root element is DataModel, every element and attribute value is known, every
     * field has a name and a storage, and Fields count matches.
     */
    public void fromXMLString(String xml, boolean validate) {
        if (xml == null)
            throw new IllegalArgumentException("Invalid data model XML: no document");
        try {
            XMLStreamReader r = XmlSupport.newReader(xml);
            try {
                readXml(r, validate);
            } finally {
                r.close();
            }
        } catch (XMLStreamException e) {
            throw new IllegalArgumentException("Invalid data model XML: " + e.getMessage(), e);
        }
    }

    /**
     * This model as an indented XML document.
     */
    public String toXmlString() {
        return XmlSupport.toXmlString(this);
    }

    /**
     * Reads a DataModel element into this model, replacing its content. The reader may stand on the
     * DataModel start element or anywhere before it (for example at the start of the document, or
     * of an enclosing StatXML element); it is left on the DataModel end element. A document whose
     * root is a Fields element is read as a model with just those fields.
     */
    public void read(XMLStreamReader reader) throws XMLStreamException {
        readXml(reader, false);
    }

    void readXml(XMLStreamReader r, boolean strict) throws XMLStreamException {
        while (!r.isStartElement())
            XmlSupport.nextTag(r);
        if (strict && !r.getLocalName().equals("DataModel"))
            throw new XMLStreamException("Expected <DataModel> but found <" + r.getLocalName() + ">", r.getLocation());
        fields = new Fields();
        fieldFormats = null;
        fieldGroups = null;
        recordCounts = null;
        dataSummaries = null;
        graphBuilder = null;
        if (r.getLocalName().equals("Fields")) {
            fields.readXml(r, strict);
            return;
        }
        while (!(r.isStartElement() && r.getLocalName().equals("DataModel")))
            XmlSupport.nextTag(r);
        while (XmlSupport.nextTag(r) == XMLStreamConstants.START_ELEMENT) {
            String tag = r.getLocalName();
            if (tag.equals("Fields")) {
                fields.readXml(r, strict);
            } else if (tag.equals("RecordCounts")) {
                recordCounts = new RecordCounts();
                recordCounts.readXml(r, strict);
            } else if (tag.equals("FieldFormats")) {
                fieldFormats = new FieldFormats();
                fieldFormats.readXml(r);
            } else if (tag.equals("FieldGroups")) {
                fieldGroups = new FieldGroups();
                fieldGroups.readXml(r);
            } else if (tag.equals("DatasetSummaries")) {
                dataSummaries = new DatasetSummaries();
                dataSummaries.read(r);
            } else if (tag.equals("MetaGraphs")) {
                graphBuilder = new MetaGraphBuilder();
                graphBuilder.read(r);
            } else if (tag.equals("Field") && !strict) {
                // Forgiving: Field elements directly inside DataModel.
                Field f = new Field();
                f.readXml(r, false);
                fields.addField(f);
            } else {
                XmlSupport.unknownElement(r, "DataModel", strict);
            }
        }
    }

    /**
     * Writes the DataModel element at the writer's position (no document start or end).
     */
    @Override
    public void write(XMLStreamWriter writer) throws XMLStreamException {
        writer.writeStartElement("DataModel");
        if (fieldFormats != null)
            fieldFormats.write(writer);
        if (fieldGroups != null)
            fieldGroups.write(writer);
        if (recordCounts != null)
            recordCounts.write(writer);
        (fields != null ? fields : new Fields()).write(writer);
        if (dataSummaries != null)
            dataSummaries.write(writer);
        if (graphBuilder != null)
            graphBuilder.write(writer);
        writer.writeEndElement();
    }

    @Override
    public String toString() {
        return "DataModel" + fields;
    }

    /**
     * Builds a DataModel from Fields. Subclasses may set the protected f themselves and override
     * build.
     */
    public static class Builder {
        protected Fields f = new Fields();

        public Builder() {
        }

        public Builder setFields(Fields fields) {
            this.f = fields;
            return this;
        }

        public DataModel build() {
            return new DataModel(f);
        }
    }
}
