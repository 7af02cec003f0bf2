/*
 * Signals a failed map service request as a localized exception, made either from a message id
 * plus its parameters or from a ready LocMsg, keeping the cause in both cases.
 */
package com.qualara.ae.mapservices.restclient.exception;

import com.qualara.utilities.i18n.LocException;
import com.qualara.utilities.i18n.LocMsg;
import com.qualara.utilities.i18n.LocMsgId;

/**
 * A request to a map service that failed.
 */
public class EsriClientRequestException extends LocException {
    private static final long serialVersionUID = 1L;

    public EsriClientRequestException(LocMsgId msgId, Throwable cause, Object... params) {
        super(new LocMsg(msgId, params), cause);
    }

    public EsriClientRequestException(LocMsg locMsg, Throwable cause) {
        super(locMsg, cause);
    }
}
