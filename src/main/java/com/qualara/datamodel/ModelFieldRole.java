package com.qualara.datamodel;

/**
 * What a score field produced by a model holds.
 */
public enum ModelFieldRole implements XmlNamed {
    PREDICTED_VALUE("predictedValue"),
    PROBABILITY("probability"),
    CONFIDENCE("confidence"),
    RESIDUAL("residual"),
    STANDARD_ERROR("standardError"),
    CLUSTER_ID("clusterId"),
    CLUSTER_AFFINITY("clusterAffinity"),
    ENTITY_ID("entityId"),
    ENTITY_AFFINITY("entityAffinity"),
    UPPER_CONFIDENCE_LIMIT("upperConfidenceLimit"),
    LOWER_CONFIDENCE_LIMIT("lowerConfidenceLimit"),
    PROPENSITY("propensity"),
    RECORD_ID("recordId"),
    CUMULATIVE_HAZARD("cumulativeHazard"),
    WARNING("warning"),
    RULE_VALUE("ruleValue"),
    /** a model-specific result, named by the extended role */
    EXTENDED("extended"),
    UNKNOWN("unknown");

    private final String xmlName;

    private ModelFieldRole(String xmlName) {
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
    public static ModelFieldRole fromString(String text) {
        return XmlSupport.parseEnum(ModelFieldRole.class, text);
    }
}
