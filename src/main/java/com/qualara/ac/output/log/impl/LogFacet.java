package com.qualara.ac.output.log.impl;

/**
 * The part of the output library a trace message comes from.
 */
public enum LogFacet {
    PARSE, GENERATE, RENDER
}
