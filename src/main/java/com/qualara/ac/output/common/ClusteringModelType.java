package com.qualara.ac.output.common;

/**
 * To describe the clustering model type, Because the clustering model different from others- multiple 
 *             PMML models will share the same output, we use this enum.
 */
public enum ClusteringModelType {
  /**
   * UNDEFINED is the value when no clustering subtype applies.
   */
  UNDEFINED,
  // k mean
  KMEAN,
  // twostep
  TWOSTEP,
  // kohonen
  KOHONEN,
  // twostep as
  TWOSTEP_AS
}
