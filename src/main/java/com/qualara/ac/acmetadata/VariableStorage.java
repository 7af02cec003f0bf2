package com.qualara.ac.acmetadata;

/**
 * Defines variable storage types.
 */
public enum VariableStorage {
  /**
   * Storage type is unknown.
   */
  Unknown,
  /**
   * String variable.
   */
  String,
  /**
   * Integer number variable.
   */
  Integer,
  /**
   * Real number variable.
   */
  Real,
  /**
   * Date variable.
   */
  Date,
  /**
   * Time variable.
   */
  Time,
  /**
   * Timestamp variable.
   */
  Timestamp;

  /**
   * Get the string representation of the storage type.
   * 
   * @return string representation of the storage type
   */
  @Override
  public String toString() {
    // These tokens are what Variable serializes. Each one must match a branch in fromString, or
    // the storage will not survive a write and read.
    switch (this) {
      case Unknown:
        return "unknown";
      case String:
        return "string";
      case Integer:
        return "integer";
      case Real:
        return "real";
      case Date:
        return "date";
      case Time:
        return "time";
      case Timestamp:
        return "timestamp";
      default:
        return "unknown";
    }
  }

  /**
   * Get the VariableStorage for a given string value.
   * 
   * @param value
   *          the string representation of the storage type
   * @return VariableStorage
   */
  public static VariableStorage fromString(String value) {
    // Matching is exact and case sensitive. Any token that does not match, including "unknown",
    // yields Unknown. A null value throws when equals is called on it.
    VariableStorage vs = Unknown;
    if (value.equals("string")) {
      vs = String;
    }
    else if (value.equals("integer")) {
      vs = Integer;
    }
    else if (value.equals("real")) {
      vs = Real;
    }
    else if (value.equals("date")) {
      vs = Date;
    }
    else if (value.equals("time")) {
      vs = Time;
    }
    else if (value.equals("timestamp")) {
      vs = Timestamp;
    }

    return vs;
  }

  /**
   * Tells whether the storage type is number.
   * 
   * @param storage
   *          the storage type to check
   * @return true if the storage type is number, otherwise false
   */
  public static boolean isNumeric(VariableStorage storage) {
    // Unknown is neither numeric, date time nor string, so all three checks return false for it.
    if (storage == Integer || storage == Real)
      return true;
    else
      return false;
  }

  /**
   * Tells whether the storage type is date time.
   * 
   * @param storage
   *          the storage type to check
   * @return true if the storage type is date time, otherwise false
   */
  public static boolean isDateTime(VariableStorage storage) {
    if (storage == Date || storage == Time || storage == Timestamp)
      return true;
    else
      return false;
  }

  /**
   * Tells whether the storage type is string.
   * 
   * @param storage
   *          the storage type to check
   * @return true if the storage type is string, otherwise false
   */
  public static boolean isString(VariableStorage storage) {
    if (storage == String)
      return true;
    else
      return false;
  }
}
