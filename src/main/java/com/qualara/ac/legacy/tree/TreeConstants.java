/*
 * Lifecycle states and output container ids shared by the tree component.
 */
package com.qualara.ac.legacy.tree;

public interface TreeConstants {
    public enum State {Init,Ready,Running,Finished,Canceled,Failed}
    public static final String PMML_ID = "PMML";
    public static final String STAT_XML_ID = "StatXML";
}
