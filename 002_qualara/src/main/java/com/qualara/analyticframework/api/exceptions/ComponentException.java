package com.qualara.analyticframework.api.exceptions;

import com.qualara.utilities.i18n.LocException;
import com.qualara.utilities.i18n.LocMsg;
import com.qualara.utilities.i18n.LocMsgId;

/**
 * Raised by directors and components to stop a run with a localizable message.
 */
public class ComponentException extends LocException {
    private static final long serialVersionUID = 1L;

    public ComponentException(LocMsg locMsg) {
        super(locMsg);
    }

    public ComponentException(LocMsg locMsg, Throwable cause) {
        super(locMsg, cause);
    }

    public ComponentException(LocMsgId msgId, Object... params) {
        super(new LocMsg(msgId, params));
    }
}
