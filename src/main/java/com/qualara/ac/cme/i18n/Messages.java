/*
 * Enum of the Common Model Engine's localized message ids. Each constant carries a code and an
 * optional sub-code, and registers itself by code as it is built, so fromCode can map a code back
 * to its constant.
 */
package com.qualara.ac.cme.i18n;

import com.qualara.utilities.i18n.LocMsgId;

import java.util.HashMap;

/**
 * Ids and Bundles for the messages used by the Common Model Engine.
 */
public enum Messages implements LocMsgId {
  EE_INVALID_TARGET_FIELD("AEQEE0000E"), EE_PREDICTORS_CONSTANT("AEQEE0001E"),


  EE_HAS_EXCLUDED_RECORDS("AEQEE0002W"), EE_P5_MUST_BE_WHEN_P3_IS("AEQEE0002E");

  public static final String COPYRIGHT = "Example Confidential OCO Source Materials "
    + "Example Products: Analytic Engine "
    + "(C) Copyright Example Corp. 2012 " + "The source code for this program is not published "
    + "or otherwise divested of its trade secrets, "
    + "irrespective of what has been deposited with the U.S. Copyright Office.";

  /**
   * A holder class is needed because an enum constructor may not read the enum's own static
   * fields. This map is created when the first constant registers.
   */
  private static final class CodesCache {
    static HashMap<String, Messages> code2Enum = new HashMap<String, Messages>();
  }

  private String code, subCode;

  private Messages(String code) {
    // Every constant here uses this form, so getSubCode returns null for all of them.
    this(code, null);
  }

  private Messages(String code, String subCode) {
    this.code = code;
    this.subCode = subCode;

    // save for the fromCode function
    CodesCache.code2Enum.put(code, this);
  }

  @Override
  public String getCode() {
    return code;
  }

  @Override
  public String getSubCode() {
    return subCode;
  }

  @Override
  public String getBundleName() {
    return this.getClass().getName();
  }

  /**
   * Returns null for a code that no constant declares.
   */
  public static Messages fromCode(String code) {
    Messages msgId = CodesCache.code2Enum.get(code);
    return msgId;
  }
}
