package com.qualara.ac.emmeans.i18n;

import com.qualara.utilities.i18n.LocMsgId;

import java.util.HashMap;

/**
 * Ids and Bundles for the messages of the estimated marginal means settings.
 */
public enum Messages implements LocMsgId {
  SETTING_FIELD_NOTFOUND("AEQEM0000E"), SETTING_EMMEANS_EMTERMS_FIELD("AEQEM0001E"),
  SETTING_EMMEANS_COMPARE_WRONG("AEQEM0002E"), SETTING_EMMEANS_SIMPILE_REFCAT("AEQEM0003E"),
  SETTING_EMMEANS_COMBIN_WRONG("AEQEM0004E"), SETTING_EMMEANS_EMCONT_FIELD("AEQEM0005E"),
  SETTING_EMMEANS_CONSTVALUE("AEQEM0006E");

  /**
   * The map sits in a holder class because an enum constructor cannot touch the enum's own static
   * fields while the constants are built.
   */
  private static final class CodesCache {
    static HashMap<String, Messages> code2Enum = new HashMap<String, Messages>();
  }

  private String code, subCode;

  private Messages(String code) {
    this(code, null);
  }

  private Messages(String code, String subCode) {
    this.code = code;
    this.subCode = subCode;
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
    return CodesCache.code2Enum.get(code);
  }
}
