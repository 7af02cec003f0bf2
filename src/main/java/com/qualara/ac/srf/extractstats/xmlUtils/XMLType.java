package com.qualara.ac.srf.extractstats.xmlUtils;

/**
 * Kinds of document the statistics are read from.
 */
public enum XMLType {
    StatXML, PMML;
}
