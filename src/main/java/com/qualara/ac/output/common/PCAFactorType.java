package com.qualara.ac.output.common;

/**
 * To describe the PCA model type. Because the pca model different from others- multiple PMML
 * models will share the same output, we use this enum.
 */
public enum PCAFactorType {
  /**
   * UNDEFINED is the value when neither FACTOR nor PCA applies.
   */
  UNDEFINED,
  FACTOR,
  PCA
}
