/*
 * Holds one valid category of a field and moves it to and from a Value element. A Builder fills
 * the fields, or readXml fills them from the reader's current start element. writeXml emits them
 * again and leaves out any that are null, so a value that is read and then written keeps only the
 * attributes it had. In strict mode readXml rejects a missing value attribute and any flagValue or
 * definePartition it cannot parse; otherwise those count as absent.
 */
package com.qualara.datamodel;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * One valid category of a field: its value as text, an optional display label, for a flag field
 * whether it is the true value, and for a partition field which partition it defines. XML:
 * {@code <Value value=".." displayLabel=".." flagValue="true" definePartition="training"/>}.
 */
public class ValidValue {
    protected String value;
    protected String displayLabel;
    protected Boolean flagValue;
    protected Partition definePartition;

    public ValidValue() {
    }

    public String getValue() {
        return value;
    }

    public String getDisplayLabel() {
        return displayLabel;
    }

    public Boolean getFlagValue() {
        return flagValue;
    }

    /**
     * Expects the reader on the Value start element and leaves it on the matching end element. The
     * final skipElement also passes over any child elements, and their content is not kept.
     */
    void readXml(XMLStreamReader r, boolean strict) throws XMLStreamException {
        value = XmlSupport.attr(r, "value");
        if (strict && value == null)
            throw new XMLStreamException("<Value> needs a value attribute", r.getLocation());
        displayLabel = XmlSupport.attr(r, "displayLabel");
        // Accepts true/false, yes/no and 1/0, ignoring case. For example, "Yes" becomes TRUE,
        // while "maybe" becomes null, or an error in strict mode.
        flagValue = XmlSupport.boolAttr(r, "flagValue", strict);
        definePartition = XmlSupport.enumAttr(r, "definePartition", Partition.class, strict);
        XmlSupport.skipElement(r);
    }

    void writeXml(XMLStreamWriter w) throws XMLStreamException {
        w.writeStartElement("Value");
        XmlSupport.attr(w, "value", value);
        XmlSupport.attr(w, "displayLabel", displayLabel);
        XmlSupport.attr(w, "flagValue", flagValue);
        XmlSupport.attr(w, "definePartition", definePartition);
        w.writeEndElement();
    }

    public static class Builder {
        private String value;
        private String displayLabel;
        private Boolean flagValue;
        private Partition definePartition;

        public Builder setValue(String value) {
            this.value = value;
            return this;
        }

        public Builder setDisplayLabel(String displayLabel) {
            this.displayLabel = displayLabel;
            return this;
        }

        public Builder setFlagValue(Boolean flagValue) {
            this.flagValue = flagValue;
            return this;
        }

        public Builder setDefinePartition(Partition definePartition) {
            this.definePartition = definePartition;
            return this;
        }

        /**
         * Each call returns a new ValidValue, so one Builder can produce several values.
         */
        public ValidValue build() {
            ValidValue vv = new ValidValue();
            vv.value = value;
            vv.displayLabel = displayLabel;
            vv.flagValue = flagValue;
            vv.definePartition = definePartition;
            return vv;
        }
    }
}
