package com.qualara.xml;

/**
 * An attribute of an {@link XmlElem}: a (possibly prefixed) name and its text value. Namespace
 * declarations are kept as attributes too ("xmlns" or "xmlns:p").
 */
public class XmlAttr {

    private final String name;
    private String value;

    public XmlAttr(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * @return a new attribute with the same name and value
     */
    public XmlAttr copy() {
        return new XmlAttr(name, value);
    }

    @Override
    public String toString() {
        return name + "=\"" + value + "\"";
    }
}
