/*
 * Defines the tag strings a score result descriptor can carry to mark tree node ids, Kohonen map
 * coordinates and anomaly-detection outputs. FieldNameGenerator, NameItem and OutputUtils compare
 * descriptor tags with these values to choose name patterns, result codes, measure levels and
 * storage.
 */
package com.qualara.ac.acpmml.output;

public interface ScoreResultTags {
    /**
     * Interface fields are implicitly public, static and final, so this value is a constant even
     * without the final keyword.
     */
    public static String TREE_NODE_ID = "tree-nodeid";
    public static final String Clustering_KohonenX = "clustering-kohonen-x"; 
    public static final String Clustering_KohonenY = "clustering-kohonen-y";
    public static final String Clustering_KohonenXY = "clustering-kohonen-xy"; 
    
    public static final String Clustering_AD_Flag = "anomaly-flag"; 
    public static final String Clustering_AD_Index = "anomaly-index";
    public static final String Clustering_AD_ClusterId = "anomaly-clusterid";
    public static final String Clustering_AD_VarName = "anomaly-varname";
    public static final String Clustering_AD_VarImpact = "anomaly-avrimpact";
}
