/*
 * Stand-in for the JSON4J library (com.ibm.json.java), which no public registry serves. Written
 * from what this program calls; parsing and writing hand on to Jackson.
 */
package com.ibm.json.java;

/**
 * A JSON object or array.
 */
public interface JSONArtifact {
    String serialize();
}
