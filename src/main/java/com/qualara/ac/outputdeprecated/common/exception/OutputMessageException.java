/*
 * Defines the exception for output errors, whose every constructor hands off to
 * ComponentException. Four pass a LocMsg with an optional message and cause, and one passes a
 * message id with its format parameters. The super calls take the LocMsg first, although these
 * constructors list it last.
 */
package com.qualara.ac.outputdeprecated.common.exception;

import com.qualara.analyticframework.api.exceptions.ComponentException;
import com.qualara.utilities.i18n.LocMsg;
import com.qualara.utilities.i18n.LocMsgId;

public class OutputMessageException extends ComponentException {
	private static final long serialVersionUID = 1L;

    public OutputMessageException(String message, Throwable cause, LocMsg locInfo) {
        super (locInfo, message, cause);
    }
    
    public OutputMessageException(String message, LocMsg locInfo) {
        super (locInfo, message);
    }
    
    public OutputMessageException(Throwable cause, LocMsg locInfo) {
        super (locInfo, cause);
    }
    
    public OutputMessageException(LocMsg locInfo) {
        super (locInfo);
    }
    
    public OutputMessageException(LocMsgId locMsgId, Object... params) {
        super(locMsgId, params);
    }
}
