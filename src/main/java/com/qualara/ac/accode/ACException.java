/*
 * An analytic component exception that carries a localizable message id with parameters, and
 * optionally a cause or a free detail text shown in front of the localized message.
 */
package com.qualara.ac.accode;

import com.qualara.analyticframework.api.exceptions.ComponentException;
import com.qualara.utilities.i18n.LocMsg;
import com.qualara.utilities.i18n.LocMsgId;

import java.util.Locale;

/**
 * The exception of the analytic components: a localizable message, optionally with a cause or a
 * detail text for the log.
 */
public class ACException extends ComponentException {
    private static final long serialVersionUID = 1L;

    /**
     * Null for the two constructors that take no detail text, so getMessage then returns the
     * localized message alone.
     */
    private final String detail;

    public ACException(LocMsgId msgId, Object... params) {
        super(new LocMsg(msgId, params));
        this.detail = null;
    }

    public ACException(Throwable cause, LocMsgId msgId, Object... params) {
        super(new LocMsg(msgId, params), cause);
        this.detail = null;
    }

    public ACException(String detail, LocMsgId msgId, Object... params) {
        super(new LocMsg(msgId, params));
        this.detail = detail;
    }

    @Override
    public String getMessage() {
        // The message is localized in the JVM default locale at each call; a detail "loading
        // model" gives "loading model: " followed by that text.
        String message = getLocMsg().getLocalizedMessage(Locale.getDefault());
        return detail == null ? message : detail + ": " + message;
    }
}
