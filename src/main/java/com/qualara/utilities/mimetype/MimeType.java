package com.qualara.utilities.mimetype;

/**
 * The MIME types the engine and the analytic components exchange: data files handed to parsers
 * and writers, and the entries of model containers (PMML, StatXML, data models, JSON).
 * <p>
 * Vendor types follow one pattern: the constant name APPLICATION_VND_SPSS_X_Y stands for
 * "application/vnd.spss.x+y", so APPLICATION_VND_SPSS_PMML_XML is "application/vnd.spss.pmml+xml",
 * the string older containers and the legacy components also use for PMML entries.
 */
public enum MimeType {

    /** Plain JSON documents, e.g. model or output entries written as JSON. */
    APPLICATION_JSON("application/json"),

    /** Comma separated text files. */
    TEXT_CSV("text/csv"),

    /** Hadoop sequence files. */
    APPLICATION_VND_HADOOP_SEQUENCE_FILE("application/vnd.hadoop.sequencefile"),

    /** A container nested as an entry of another container (e.g. a zipped PMML container). */
    APPLICATION_VND_SPSS_CONTAINER("application/vnd.spss.container"),

    /** A container holding a model built by a Spark ML shell. */
    APPLICATION_VND_SPSS_SPARK_MODEL_CONTAINER("application/vnd.spss.sparkmodelcontainer"),

    /** PMML model documents. */
    APPLICATION_VND_SPSS_PMML_XML("application/vnd.spss.pmml+xml"),

    /** StatXML documents (statistics output of the model builders). */
    APPLICATION_VND_SPSS_STAT_XML("application/vnd.spss.stat+xml"),

    /** Data model documents, as written by DataModel.toXmlString. */
    APPLICATION_VND_SPSS_DATAMODEL_XML("application/vnd.spss.datamodel+xml"),

    /** Binary record data (ASBF). */
    APPLICATION_VND_SPSS_DATA_BIN("application/vnd.spss.data+bin"),

    /** Binary record data of a hierarchical data set. */
    APPLICATION_VND_SPSS_HDS_BIN("application/vnd.spss.hds+bin"),

    /** Binary record data of a virtual data set. */
    APPLICATION_VND_SPSS_VDS_BIN("application/vnd.spss.vds+bin");

    private final String mimeType;

    private MimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * @return the MIME type string, e.g. "text/csv"
     */
    public String getMimeType() {
        return mimeType;
    }
}
