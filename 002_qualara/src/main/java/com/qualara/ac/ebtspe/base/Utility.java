package com.qualara.ac.ebtspe.base;

import com.qualara.ac.accode.ACMessageService;
import com.qualara.utilities.i18n.LocMsgId;

/**
 * Small helpers shared by the pattern exploration classes.
 */
public class Utility {
    /** Sends a warning when there is a message service to send it to. */
    public static void sendWarningMessage(ACMessageService msg, LocMsgId msgId, Object... params) {
        if (msg != null) {
            msg.sendWarningMessage(msgId, params);
        }
    }
}
