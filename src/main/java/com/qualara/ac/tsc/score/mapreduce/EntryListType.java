/*
 * Names the kinds of model entry list that a MapInstruction can carry, and converts them to and
 * from the plain strings used in serialization.
 */
package com.qualara.ac.tsc.score.mapreduce;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;

public enum EntryListType
{
  NONE, ES, ARIMA, TRANSFER_FUNC, MININGMODEL;

  @SuppressWarnings("boxing")
  public static String[] allStringValues() {
    EntryListType[] values = values();
    String[] result = new String[values.length];
    int i = 0;
    for(EntryListType v : values) {
      result[i] = v.toString();
      i++;
    }
    return result;
  }

  /**
   * Matches each constant's name exactly and case-sensitively. Any other string throws ACException
   * with SETTINGS_ERROR, and null throws NullPointerException.
   */
  public static EntryListType fromString(String value) {
    if (value.equals(NONE.toString()))
      return NONE;
    else if (value.equals(ES.toString()))
      return ES;
    else if (value.equals(ARIMA.toString()))
      return ARIMA;
    else if (value.equals(TRANSFER_FUNC.toString()))
      return TRANSFER_FUNC;
    else if (value.equals(MININGMODEL.toString()))
      return MININGMODEL;
    else
      throw new ACException(ACMessages.SETTINGS_ERROR);
  }
}
