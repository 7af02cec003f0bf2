/*
 * Maps score result kinds to and from their string labels, so that a label produced by toString
 * can be read back by fromString. Upper-case constants are resolved by an explicit switch or
 * if-chain. The twelve lower-case constants are resolved through the shared
 * DMGDefinedStandardFeatures array, which both methods consult after their main branch. Any string
 * that matches no constant, including one in an unaccepted letter case, resolves to Unknown.
 */
package com.qualara.ac.acmetadata.score;

/**
 * Enumeration of score result types.
 */
public enum ScoreResultType {
  Unknown,

  PredictedValue,
  Probability,
  Confidence,
  Residual,
  StandardError,
  ClusterId,
  ClusterAffinity,
  EntityId,
  EntityAffinity,
  UpperConfidenceLimit,
  LowerConfidenceLimit,
  Propensity,
  RecordId,
  CumulativeHazard,
  Warning,
  RuleValue,
  Derived,

  predictedDisplayValue,    /* DMG defined features */
  transformedValue,
  decision,
  affinity,
  reasonCode,
  antecedent,
  consequent,
  rule,
  ruleId,
  support,
  lift,
  leverage,

  Extended;


  /**
   * Holds exactly the twelve lower-case constants. toString and fromString both loop over it, so
   * adding a new lower-case constant here is enough for both directions to recognise its exact
   * name().
   */
  private static ScoreResultType[] DMGDefinedStandardFeatures = new ScoreResultType[] {
    predictedDisplayValue,    /* DMG defined features */
    transformedValue,
    decision,
    affinity,
    reasonCode,
    antecedent,
    consequent,
    rule,
    ruleId,
    support,
    lift,
    leverage
  };

  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    // Starts at "Unknown" because the switch has no case for Unknown or for any lower-case
    // constant; those fall into default and are left as they are until the loop below.
    String stype = "Unknown";
    switch (this) {
    case PredictedValue:
      stype = "PredictedValue";
      break;
    case Probability:
      stype = "Probability";
      break;
    case Confidence:
      stype = "Confidence";
      break;
    case Residual:
      stype = "Residual";
      break;
    case StandardError:
      stype = "StandardError";
      break;
    case ClusterId:
      stype = "ClusterId";
      break;
    case ClusterAffinity:
      stype = "ClusterAffinity";
      break;
    case EntityId:
      stype = "EntityId";
      break;
    case EntityAffinity:
      stype = "EntityAffinity";
      break;
    case UpperConfidenceLimit:
      stype = "UpperConfidenceLimit";
      break;
    case LowerConfidenceLimit:
      stype = "LowerConfidenceLimit";
      break;
    case Propensity:
      stype = "Propensity";
      break;
    case RecordId:
      stype = "RecordId";
      break;
    case CumulativeHazard:
      stype = "CumulativeHazard";
      break;
    case Warning:
      stype = "Warning";
      break;
    case RuleValue:
      stype = "RuleValue";
      break;
    case Derived:
      stype = "Derived";
      break;
    case Extended:
      stype = "Extended";
      break;
    default:
      break;
    }

    // Overwrites the label for the lower-case constants with name(), so every constant, including
    // Unknown, ends up printed as its own declared name; for example, reasonCode gives
    // "reasonCode".
    for (ScoreResultType type : DMGDefinedStandardFeatures) {
      if (this.equals(type)) {
        stype = type.name();
      }
    }
    
    return stype;
  }

  /**
   * Converts this type from a string value.
   *
   * @param value the value.
   * @return this type.
   */
  public static ScoreResultType fromString(String value) {
    // value must be non-null, since value.equals throws NullPointerException on null. Many types
    // accept both a capitalised and a lower-first spelling, so "clusterAffinity" and
    // "ClusterAffinity" both give ClusterAffinity.
    ScoreResultType stype = Unknown;
    if (value.equals("PredictedValue") ||
        value.equals("predictedValue")) {
      stype = PredictedValue;
    } else if (value.equals("Probability") ||
        value.equals("probability")) {
      stype = Probability;
    } else if (value.equals("Confidence") ||
        value.equals("confidence")) {
      stype = Confidence;
    } else if (value.equals("Residual") ||
        value.equals("residual")) {
      stype = Residual;
    } else if (value.equals("StandardError") ||
        value.equals("standardError")) {
      stype = StandardError;
    } else if (value.equals("ClusterId") ||
        value.equals("clusterId")) {
      stype = ClusterId;
    } else if (value.equals("ClusterAffinity") ||
        value.equals("clusterAffinity")) {
      stype = ClusterAffinity;
    } else if (value.equals("EntityId") ||
        value.equals("entityId")) {
      stype = EntityId;
    } else if (value.equals("EntityAffinity") ||
        value.equals("entityAffinity")) {
      stype = EntityAffinity;
    } else if (value.equals("UpperConfidenceLimit")) {
      stype = UpperConfidenceLimit;
    } else if (value.equals("LowerConfidenceLimit")) {
      stype = LowerConfidenceLimit;
    } else if (value.equals("Propensity")) {
      stype = Propensity;
    } else if (value.equals("RecordId")) {
      stype = RecordId;
    } else if (value.equals("CumulativeHazard")) {
      stype = CumulativeHazard;
    } else if (value.equals("Warning") ||
        value.equals("warning")) {
      stype = Warning;
    } else if (value.equals("RuleValue") ||
        value.equals("ruleValue")) {
      stype = RuleValue;
    } else if (value.equals("Derived")) {
      stype = Derived;
    } else if (value.equals("Extended")) {
      stype = Extended;
    }

    // Match is exact and case-sensitive against name(), so "lift" gives lift but "Lift" stays
    // Unknown. No if-chain string equals any of these names, so at most one of the two steps
    // assigns a result.
    for (ScoreResultType type : DMGDefinedStandardFeatures) {
      if (value.equals(type.name())) {
        stype = type;
        break;
      }
    }

    return stype;
  }
}
