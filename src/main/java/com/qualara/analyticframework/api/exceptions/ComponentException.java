package com.qualara.analyticframework.api.exceptions;

import com.qualara.utilities.i18n.LocException;
import com.qualara.utilities.i18n.LocMsg;
import com.qualara.utilities.i18n.LocMsgId;

/**
 * Raised by directors and components to stop a run with a localizable message.
 */
public class ComponentException extends LocException {
    private static final long serialVersionUID = 1L;

    private String detail;

    public ComponentException(LocMsg locMsg) {
        super(locMsg);
    }

    public ComponentException(LocMsg locMsg, Throwable cause) {
        super(locMsg, cause);
    }

    /**
     * detail is text for the log, kept beside the localizable message.
     */
    public ComponentException(LocMsg locMsg, String detail) {
        super(locMsg);
        this.detail = detail;
    }

    public ComponentException(LocMsg locMsg, String detail, Throwable cause) {
        super(locMsg, cause);
        this.detail = detail;
    }

    public String getDetail() {
        return detail;
    }

    public ComponentException(LocMsgId msgId, Object... params) {
        super(new LocMsg(msgId, params));
    }
}
