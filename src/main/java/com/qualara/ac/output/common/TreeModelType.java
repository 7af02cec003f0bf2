package com.qualara.ac.output.common;

/**
 * To describe the tree model type, Because the tree model different from others- multiple PMML
 * models will share the same output, we use this enum.
 */
public enum TreeModelType {
  // Undefined tree model.
  UNDEFINED,

  // Tree model type - CHAID.
  CHAID,

  // Tree model type - CRT.
  CRT,

  // Tree model type - C5_0.
  C5_0
}
