package com.qualara.datamodel;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Name, types and content of a field. A Field is a BaseField that may in addition name the
 * BaseField it was derived from (for example the original field of a re-encoded one).
 * <p>
 * The getters fill in defaults for parts never set: storage UNKNOWN, role INPUT, structure
 * PRIMITIVE, and a measure derived from the storage (STRING gives NOMINAL, UNKNOWN gives
 * UNKNONWN, every other storage CONTINUOUS). The XML attributes of a field are name, storage,
 * measure, role, subRole, structure (written only for lists), depth and elementCount (lists),
 * displayLabel and maxStringLength; its content parts are child elements (see BaseFieldContent).
 * Depth counts list nesting: a flat list has depth 0, a list of lists depth 1.
 */
public class BaseField {
    protected String name;
    protected Measure measure;
    protected Storage storage;
    protected Role role;
    protected String subRole;
    protected Structure structure = Structure.PRIMITIVE;
    protected int depth;
    protected Integer elementCount;
    protected String displayLabel;
    protected Integer maxStringLength;
    protected BaseFieldContent baseFieldContent;

    public BaseField() {
    }

    public String getName() {
        return name;
    }

    public Measure getMeasure() {
        return measure != null ? measure : defaultMeasure(getStorage());
    }

    public Storage getStorage() {
        return storage != null ? storage : Storage.UNKNOWN;
    }

    public Role getRole() {
        return role != null ? role : Role.INPUT;
    }

    public String getSubRole() {
        return subRole;
    }

    public Structure getStructure() {
        return structure != null ? structure : Structure.PRIMITIVE;
    }

    public int getDepth() {
        return depth;
    }

    /**
     * The number of elements of a list field, when known.
     */
    public Integer getElementCount() {
        return elementCount;
    }

    public String getDisplayLabel() {
        return displayLabel;
    }

    public Integer getMaxStringLength() {
        return maxStringLength;
    }

    public BaseFieldContent getBaseFieldContent() {
        return baseFieldContent;
    }

    static Measure defaultMeasure(Storage storage) {
        if (storage == Storage.STRING)
            return Measure.NOMINAL;
        if (storage == Storage.UNKNOWN || storage == null)
            return Measure.UNKNONWN;
        return Measure.CONTINUOUS;
    }

    /**
     * Storage for a hand-written field that gives only a measure: continuous fields hold reals,
     * categorical ones strings.
     */
    static Storage defaultStorage(Measure measure) {
        if (measure == null)
            return Storage.STRING;
        switch (measure) {
        case CONTINUOUS:
            return Storage.REAL;
        case TYPELESS:
        case UNKNONWN:
            return Storage.UNKNOWN;
        default:
            return Storage.STRING;
        }
    }

    /**
     * Reads the attributes of the element the reader is on. A missing name is always an error; in
     * strict mode so is a missing storage.
     */
    void readAttributes(XMLStreamReader r, boolean strict) throws XMLStreamException {
        String element = r.getLocalName();
        name = XmlSupport.attr(r, "name");
        if (name == null || name.isEmpty())
            throw new XMLStreamException("<" + element + "> needs a name attribute", r.getLocation());
        storage = XmlSupport.enumAttr(r, "storage", Storage.class, strict);
        measure = XmlSupport.enumAttr(r, "measure", Measure.class, strict);
        if (storage == null) {
            if (strict)
                throw new XMLStreamException("Field '" + name + "' needs a storage attribute", r.getLocation());
            storage = defaultStorage(measure);
        }
        if (measure == null)
            measure = defaultMeasure(storage);
        role = XmlSupport.enumAttr(r, "role", Role.class, strict);
        if (role == null)
            role = Role.INPUT;
        subRole = XmlSupport.attr(r, "subRole");
        structure = XmlSupport.enumAttr(r, "structure", Structure.class, strict);
        if (structure == null)
            structure = Structure.PRIMITIVE;
        Integer d = XmlSupport.intAttr(r, "depth", strict);
        depth = d == null ? 0 : d.intValue();
        elementCount = XmlSupport.intAttr(r, "elementCount", strict);
        displayLabel = XmlSupport.attr(r, "displayLabel");
        maxStringLength = XmlSupport.intAttr(r, "maxStringLength", strict);
    }

    /**
     * Reads the child elements up to the end of the element the reader is on. Content parts go to
     * baseFieldContent (created only when a part is found); other children go to readOtherChild.
     */
    void readChildren(XMLStreamReader r, boolean strict) throws XMLStreamException {
        String element = r.getLocalName();
        BaseFieldContent content = new BaseFieldContent();
        while (XmlSupport.nextTag(r) == XMLStreamConstants.START_ELEMENT) {
            if (!content.readPart(r, strict) && !readOtherChild(r, strict))
                XmlSupport.unknownElement(r, element, strict);
        }
        baseFieldContent = content.isEmpty() ? null : content;
    }

    /**
     * Hook for children other than content parts; a BaseField has none.
     */
    boolean readOtherChild(XMLStreamReader r, boolean strict) throws XMLStreamException {
        return false;
    }

    void readXml(XMLStreamReader r, boolean strict) throws XMLStreamException {
        readAttributes(r, strict);
        readChildren(r, strict);
    }

    void writeAttributes(XMLStreamWriter w) throws XMLStreamException {
        XmlSupport.attr(w, "name", name);
        XmlSupport.attr(w, "storage", getStorage());
        XmlSupport.attr(w, "measure", getMeasure());
        XmlSupport.attr(w, "role", getRole());
        XmlSupport.attr(w, "subRole", subRole);
        if (getStructure() != Structure.PRIMITIVE) {
            XmlSupport.attr(w, "structure", getStructure());
            XmlSupport.attr(w, "depth", Integer.valueOf(depth));
        } else if (depth != 0) {
            XmlSupport.attr(w, "depth", Integer.valueOf(depth));
        }
        XmlSupport.attr(w, "elementCount", elementCount);
        XmlSupport.attr(w, "displayLabel", displayLabel);
        XmlSupport.attr(w, "maxStringLength", maxStringLength);
    }

    void writeXml(XMLStreamWriter w, String element) throws XMLStreamException {
        w.writeStartElement(element);
        writeAttributes(w);
        if (baseFieldContent != null)
            baseFieldContent.writeParts(w);
        writeOtherChildren(w);
        w.writeEndElement();
    }

    /**
     * Hook for children written after the content parts; a BaseField has none.
     */
    void writeOtherChildren(XMLStreamWriter w) throws XMLStreamException {
    }

    @Override
    public String toString() {
        return name + " (" + getStorage().xmlName() + ", " + getMeasure().xmlName() + ", " + getRole().xmlName()
                + (getStructure() == Structure.LIST ? ", list depth " + depth : "") + ")";
    }

    public static class Builder {
        private String name;
        private Measure measure;
        private Storage storage;
        private Role role;
        private String subRole;
        private Structure structure;
        private Integer elementCount;
        private String displayLabel;
        private BaseFieldContent baseFieldContent;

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

        public BaseField build() {
            BaseField f = new BaseField();
            f.name = name;
            f.measure = measure;
            f.storage = storage;
            f.role = role;
            f.subRole = subRole;
            f.structure = structure;
            f.elementCount = elementCount;
            f.displayLabel = displayLabel;
            f.baseFieldContent = baseFieldContent;
            return f;
        }
    }
}
