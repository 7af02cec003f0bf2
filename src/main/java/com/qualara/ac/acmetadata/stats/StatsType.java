package com.qualara.ac.acmetadata.stats;

/**
 * Enumeration of possible statistics types.
 */
public enum StatsType {
  Unknown, Continuous, Categorical;

  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    // Each text here is exactly what fromString accepts.
    switch (this) {
    case Continuous:
      return "Continuous";
    case Categorical:
      return "Categorical";
    default:
      return "Unknown";
    }
  }
  
  /**
   * Returns the type from the string value.
   *
   * @param value the string value.
   * @return the statistics type.
   */
  public static StatsType fromString(String value) {
    StatsType type = Unknown;
    // Case-sensitive exact match. Any other string gives Unknown, and null throws
    // NullPointerException.
    if (value.equals("Continuous")) {
      type = Continuous;
    } else if (value.equals("Categorical")) {
      type = Categorical;
    }
    return type;
  }
}
