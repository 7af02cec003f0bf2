package com.qualara.ac.output.common;

/**
 * To describe the subtype for the ruleset model
 */
public enum RuleSetModelType {
  /**
   * UNDEFINED is the value when neither C5 nor DECISIONLIST applies.
   */
  UNDEFINED,
  C5,
  DECISIONLIST
}
