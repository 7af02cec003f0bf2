package com.qualara.datamodel;

/**
 * Which part of an association rule a rule score field holds.
 */
public enum RuleFeature implements XmlNamed {
    ANTECEDENT("antecedent"),
    CONSEQUENT("consequent"),
    RULE("rule"),
    RULE_ID("ruleId"),
    CONFIDENCE("confidence"),
    SUPPORT("support"),
    LIFT("lift");

    private final String xmlName;

    private RuleFeature(String xmlName) {
        this.xmlName = xmlName;
    }

    /**
     * The spelling used in the data model XML.
     */
    public String xmlName() {
        return xmlName;
    }

    /**
     * Parses the XML spelling or the constant name, ignoring case, blanks, '_' and '-'. Returns
     * null for null or unknown text.
     */
    public static RuleFeature fromString(String text) {
        return XmlSupport.parseEnum(RuleFeature.class, text);
    }
}
