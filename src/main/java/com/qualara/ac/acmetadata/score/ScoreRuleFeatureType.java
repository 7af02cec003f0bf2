/*
 * Maps rule feature kinds to and from their capitalised string labels. toString returns the
 * constant's own name, and fromString reverses it with exact, case-sensitive matching, returning
 * Unknown for anything else.
 */
package com.qualara.ac.acmetadata.score;

/**
 * Enumeration of score rule feature types.
 */
public enum ScoreRuleFeatureType {
  Unknown,

  Antecedent,
  Consequent,
  Rule,
  RuleId,
  Confidence,
  Support,
  Lift;

  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    // Unknown has no case, so it keeps the initial "Unknown"; every label equals name().
    String stype = "Unknown";
    switch (this) {
    case Antecedent:
      stype = "Antecedent";
      break;
    case Consequent:
      stype = "Consequent";
      break;
    case Rule:
      stype = "Rule";
      break;
    case RuleId:
      stype = "RuleId";
      break;
    case Confidence:
      stype = "Confidence";
      break;
    case Support:
      stype = "Support";
      break;
    case Lift:
      stype = "Lift";
      break;
    default:
      break;
    }
    return stype;
  }

  /**
   * Converts this type from a string value.
   *
   * @param value the value.
   * @return this type.
   */
  public static ScoreRuleFeatureType fromString(String value) {
    // A null value throws NullPointerException. Lower-case input such as "lift" matches nothing
    // and returns Unknown.
    ScoreRuleFeatureType etype = Unknown;
    if (value.equals("Antecedent")) {
      etype = Antecedent;
    } else if (value.equals("Consequent")) {
      etype = Consequent;
    } else if (value.equals("Rule")) {
      etype = Rule;
    } else if (value.equals("RuleId")) {
      etype = RuleId;
    } else if (value.equals("Confidence")) {
      etype = Confidence;
    } else if (value.equals("Support")) {
      etype = Support;
    } else if (value.equals("Lift")) {
      etype = Lift;
    }

    return etype;
  }
}
