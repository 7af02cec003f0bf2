package com.qualara.utilities.i18n;

/**
 * Identifies a localizable message: its code is the key looked up in the resource bundle named by
 * getBundleName(); the sub code travels with it (an HTTP-like status in the message enums).
 */
public interface LocMsgId {
    String getCode();

    String getSubCode();

    String getBundleName();
}
