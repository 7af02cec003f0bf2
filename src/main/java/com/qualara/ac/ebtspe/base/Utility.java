package com.qualara.ac.ebtspe.base;

import com.qualara.ac.accode.ACMessageService;
import com.qualara.utilities.i18n.LocMsgId;

/**
 * Small helpers shared by the pattern exploration classes.
 */
public class Utility {
    /** The constant of the enum whose text (toString) is the given one; null for none. */
    public static <E extends Enum<E>> E fromString(Class<E> type, String text) {
        for (E item : type.getEnumConstants()) {
            if (item.toString().equals(text)) {
                return item;
            }
        }
        return null;
    }

    /** The texts (toString) of the constants of an enum. */
    public static String[] allStringValues(Class<? extends Enum<?>> type) {
        Enum<?>[] items = type.getEnumConstants();
        String[] result = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            result[i] = items[i].toString();
        }
        return result;
    }

    /** Sends a warning when there is a message service to send it to. */
    public static void sendWarningMessage(ACMessageService msg, LocMsgId msgId, Object... params) {
        if (msg != null) {
            msg.sendWarningMessage(msgId, params);
        }
    }
}
