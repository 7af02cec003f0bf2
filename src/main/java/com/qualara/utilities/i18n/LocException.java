/*
 * Fixes its message at construction by localizing the given message in the default locale, and
 * keeps that message, whose getLocalizedMessage can render it for another locale.
 */
package com.qualara.utilities.i18n;

import java.util.Locale;

/**
 * An unchecked exception carrying a localizable message.
 */
public class LocException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final LocMsg locMsg;

    public LocException(LocMsg locMsg) {
        super(locMsg.getLocalizedMessage(Locale.getDefault()));
        this.locMsg = locMsg;
    }

    public LocException(LocMsg locMsg, Throwable cause) {
        super(locMsg.getLocalizedMessage(Locale.getDefault()), cause);
        this.locMsg = locMsg;
    }

    /**
     * Wraps the id and parameters in a new LocMsg.
     */
    public LocException(LocMsgId msgId, Object... params) {
        this(new LocMsg(msgId, params));
    }

    public LocMsg getLocMsg() {
        return locMsg;
    }
}
