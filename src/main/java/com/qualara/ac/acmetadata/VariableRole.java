package com.qualara.ac.acmetadata;

/**
 * Defines variable roles in the build and scoring of a model.
 */
public enum VariableRole {
  /**
   * Unspecified
   */
  Unknown,
  /**
   * Doesn’t play any role.
   */
  None,
  /**
   * An input to the final model.
   */
  Input,
  /**
   * A target of the final model.
   */
  Target,
  /**
   * A source of information about whether the record is to be used for
   * training, testing or holdout.
   */
  Partition,
  /**
   * Identical to the Partition role except that there may be any number of
   * Split variables.
   */
  Split,
  /**
   * A source of information about the weight (frequency) of the record.
   */
  FrequencyWeight,
  /**
   * Use for variables that affect the weighting of records that are used in
   * computing an analysis.
   */
  AnalysisWeight,
  /**
   * A variable that can be used to identify a case for the purpose of
   * scoring results.
   */
  RecordId,
  /**
   * A regression weight.
   */
  RegressionWeight;

  /**
   * Get the string representation of the role.
   * 
   * @return the string representation of the role
   */
  @Override
  public String toString() {
    // These tokens are what Variable serializes. Each one must match a branch in fromString, or
    // the role will not survive a write and read.
    switch (this) {
      case Unknown:
        return "unknown";
      case None:
        return "none";
      case Input:
        return "input";
      case Target:
        return "target";
      case Partition:
        return "partition";
      case Split:
        return "split";
      case FrequencyWeight:
        return "freqWeight";
      case AnalysisWeight:
        return "analysisWeight";
      case RecordId:
        return "recordId";
      case RegressionWeight:
        return "regressionWeight";
      default:
        return "unknown";
    }
  }

  /**
   * Get the VariableRole from a string representation.
   * 
   * @param value the string representation of the role
   * @return the corresponding VariableRole
   */
  public static VariableRole fromString(String value) {
    // Matching is exact and case sensitive. Any token that does not match, including "unknown",
    // yields Unknown. A null value throws when equals is called on it.
    VariableRole role = Unknown;
    if (value.equals("none")) {
      role = None;
    }
    else if (value.equals("input")) {
      role = Input;
    }
    else if (value.equals("target")) {
      role = Target;
    }
    else if (value.equals("partition")) {
      role = Partition;
    }
    else if (value.equals("split")) {
      role = Split;
    }
    else if (value.equals("freqWeight")) {
      role = FrequencyWeight;
    }
    else if (value.equals("analysisWeight")) {
      role = AnalysisWeight;
    }
    else if (value.equals("recordId")) {
      role = RecordId;
    }
    else if (value.equals("regressionWeight")) {
      role = RegressionWeight;
    }

    return role;
  }
}
