package com.qualara.datamodel;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * One field (column) of a data model. Callers build fields either with the constructors, with
 * Field.Builder, or by subclassing anonymously and assigning the protected fields in an instance
 * initializer. XML: {@code <Field name=".." storage=".." measure=".." role=".." ...> content parts
 * ... <BaseField .../></Field>}.
 */
public class Field extends BaseField {
    protected BaseField baseField;

    public Field() {
    }

    public Field(String name, Measure measure, Storage storage, Role role) {
        this.name = name;
        this.measure = measure;
        this.storage = storage;
        this.role = role;
    }

    /**
     * Copies every attribute of the given field; content and base field objects are shared.
     */
    public Field(Field field) {
        this.name = field.name;
        this.measure = field.measure;
        this.storage = field.storage;
        this.role = field.role;
        this.subRole = field.subRole;
        this.structure = field.structure;
        this.depth = field.depth;
        this.elementCount = field.elementCount;
        this.displayLabel = field.displayLabel;
        this.maxStringLength = field.maxStringLength;
        this.baseFieldContent = field.baseFieldContent;
        this.baseField = field.baseField;
    }

    public String copyright() {
        return "Copyright Qualara 2011";
    }

    /**
     * The field this one was derived from, or null.
     */
    public BaseField getBaseField() {
        return baseField;
    }

    /**
     * Whether the number is one of this field's user-defined missing values: inside the missing
     * range (bounds included, a null bound open) or equal to a plain missing value read as a
     * number. A field without missing values has none.
     */
    public boolean isUserMissing(double value) {
        MissingValues mv = baseFieldContent == null ? null : baseFieldContent.getMissingValues();
        if (mv == null || Double.isNaN(value))
            return false;
        Range range = mv.getRange();
        if (range != null && (range.getMinValue() != null || range.getMaxValue() != null)) {
            double min = range.getMinValue() != null ? range.getMinValue().doubleValue() : Double.NEGATIVE_INFINITY;
            double max = range.getMaxValue() != null ? range.getMaxValue().doubleValue() : Double.POSITIVE_INFINITY;
            if (value >= min && value <= max)
                return true;
        }
        if (mv.getPlainValues() != null) {
            for (PlainValue pv : mv.getPlainValues()) {
                Double d = parseNumber(pv.getValue());
                if (d != null && d.doubleValue() == value)
                    return true;
            }
        }
        return false;
    }

    /**
     * Integer form of isUserMissing(double); plain missing values written as integers are compared
     * exactly.
     */
    public boolean isUserMissing(long value) {
        MissingValues mv = baseFieldContent == null ? null : baseFieldContent.getMissingValues();
        if (mv != null && mv.getPlainValues() != null) {
            for (PlainValue pv : mv.getPlainValues()) {
                String text = pv.getValue() == null ? null : pv.getValue().trim();
                try {
                    if (text != null && Long.parseLong(text) == value)
                        return true;
                } catch (NumberFormatException e) {
                    // not an integer; compared as a number below
                }
            }
        }
        return isUserMissing((double) value);
    }

    /**
     * Whether the text is one of this field's user-defined missing values: equal to a plain missing
     * value, a null when nulls count as missing, or blank when blanks count as missing.
     */
    public boolean isUserMissing(String value) {
        MissingValues mv = baseFieldContent == null ? null : baseFieldContent.getMissingValues();
        if (mv == null)
            return false;
        if (value == null)
            return Boolean.TRUE.equals(mv.treatNullAsMissing);
        if (Boolean.TRUE.equals(mv.treatWhitespaceAsMissing) && value.trim().isEmpty())
            return true;
        if (mv.getPlainValues() != null) {
            for (PlainValue pv : mv.getPlainValues()) {
                if (value.equals(pv.getValue()))
                    return true;
            }
        }
        return false;
    }

    private static Double parseNumber(String text) {
        if (text == null)
            return null;
        try {
            return Double.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * This field alone as an XML document ({@code <Field>} root).
     */
    public String toXmlString() {
        return XmlSupport.toXmlString(new XmlWritable() {
            @Override
            public void write(XMLStreamWriter writer) throws XMLStreamException {
                writeXml(writer);
            }
        });
    }

    /**
     * Parses a document whose first element is a Field, as toXmlString writes it. Unreadable XML is
     * an IllegalArgumentException.
     */
    public static Field fromXmlString(String xml) {
        try {
            XMLStreamReader r = XmlSupport.newReader(xml);
            try {
                while (!r.isStartElement())
                    XmlSupport.nextTag(r);
                Field field = new Field();
                field.readXml(r, false);
                return field;
            } finally {
                r.close();
            }
        } catch (XMLStreamException e) {
            throw new IllegalArgumentException("Invalid field XML: " + e.getMessage(), e);
        }
    }

    @Override
    boolean readOtherChild(XMLStreamReader r, boolean strict) throws XMLStreamException {
        if (r.getLocalName().equals("BaseField")) {
            baseField = new BaseField();
            baseField.readXml(r, strict);
            return true;
        }
        return false;
    }

    @Override
    void writeOtherChildren(XMLStreamWriter w) throws XMLStreamException {
        if (baseField != null)
            baseField.writeXml(w, "BaseField");
    }

    void writeXml(XMLStreamWriter w) throws XMLStreamException {
        writeXml(w, "Field");
    }

    /**
     * Collects attributes and builds a new Field on every build call, so one builder can build
     * several fields, changing only some attributes in between.
     */
    public static class Builder {
        private String name;
        private Measure measure;
        private Storage storage;
        private Role role;
        private String subRole;
        private Structure structure;
        private int depth;
        private Integer elementCount;
        private String displayLabel;
        private BaseFieldContent baseFieldContent;
        private BaseField baseField;

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setMeasure(Measure measure) {
            this.measure = measure;
            return this;
        }

        public Builder setStorage(Storage storage) {
            this.storage = storage;
            return this;
        }

        public Builder setRole(Role role) {
            this.role = role;
            return this;
        }

        public Builder setSubRole(String subRole) {
            this.subRole = subRole;
            return this;
        }

        public Builder setStructure(Structure structure) {
            this.structure = structure;
            return this;
        }

        public Builder setDepth(int depth) {
            this.depth = depth;
            return this;
        }

        public Builder setElementCount(Integer elementCount) {
            this.elementCount = elementCount;
            return this;
        }

        public Builder setDisplayLabel(String displayLabel) {
            this.displayLabel = displayLabel;
            return this;
        }

        public Builder setBaseFieldContent(BaseFieldContent baseFieldContent) {
            this.baseFieldContent = baseFieldContent;
            return this;
        }

        public Builder setBaseField(BaseField baseField) {
            this.baseField = baseField;
            return this;
        }

        public Field build() {
            Field f = new Field(name, measure, storage, role);
            f.subRole = subRole;
            f.structure = structure;
            f.depth = depth;
            f.elementCount = elementCount;
            f.displayLabel = displayLabel;
            f.baseFieldContent = baseFieldContent;
            f.baseField = baseField;
            return f;
        }
    }
}
