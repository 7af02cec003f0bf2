package com.qualara.datamodel;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Describes a field produced by scoring a model: what it holds (role), for which target field and
 * target category (value), which rule part (ruleFeature), plus a group, a tag and, for EXTENDED
 * results, the model-specific role name. XML: {@code <ModelField role="probability"
 * targetField=".." targetFieldStorage="string" value=".." ruleFeature=".." modelFieldGroup=".."
 * tag=".." extendedRole=".."/>}.
 */
public class ModelField {
    protected ModelFieldRole role;
    protected RuleFeature ruleFeature;
    protected String targetField;
    protected Storage targetFieldStorage;
    protected String value;
    protected String modelFieldGroup;
    protected String tag;
    protected String extendedRole;

    public ModelField() {
    }

    /**
     * The result kind; UNKNOWN when not set.
     */
    public ModelFieldRole getRole() {
        return role == null ? ModelFieldRole.UNKNOWN : role;
    }

    public RuleFeature getRuleFeature() {
        return ruleFeature;
    }

    public String getTargetField() {
        return targetField;
    }

    public Storage getTargetFieldStorage() {
        return targetFieldStorage;
    }

    public String getValue() {
        return value;
    }

    public String getModelFieldGroup() {
        return modelFieldGroup;
    }

    public String getTag() {
        return tag;
    }

    void readXml(XMLStreamReader r, boolean strict) throws XMLStreamException {
        role = XmlSupport.enumAttr(r, "role", ModelFieldRole.class, strict);
        ruleFeature = XmlSupport.enumAttr(r, "ruleFeature", RuleFeature.class, strict);
        targetField = XmlSupport.attr(r, "targetField");
        targetFieldStorage = XmlSupport.enumAttr(r, "targetFieldStorage", Storage.class, strict);
        value = XmlSupport.attr(r, "value");
        modelFieldGroup = XmlSupport.attr(r, "modelFieldGroup");
        tag = XmlSupport.attr(r, "tag");
        extendedRole = XmlSupport.attr(r, "extendedRole");
        XmlSupport.skipElement(r);
    }

    void writeXml(XMLStreamWriter w) throws XMLStreamException {
        w.writeStartElement("ModelField");
        XmlSupport.attr(w, "role", getRole());
        XmlSupport.attr(w, "ruleFeature", ruleFeature);
        XmlSupport.attr(w, "targetField", targetField);
        XmlSupport.attr(w, "targetFieldStorage", targetFieldStorage);
        XmlSupport.attr(w, "value", value);
        XmlSupport.attr(w, "modelFieldGroup", modelFieldGroup);
        XmlSupport.attr(w, "tag", tag);
        XmlSupport.attr(w, "extendedRole", extendedRole);
        w.writeEndElement();
    }
}
