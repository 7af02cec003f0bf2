package com.qualara.pushback.exceptions;

import com.qualara.utilities.i18n.LocException;
import com.qualara.utilities.i18n.LocMsg;

/**
 * A step cannot be pushed back into the data source; the engine then runs it itself.
 */
public class PushBackGenerationException extends LocException {
    private static final long serialVersionUID = 1L;

    public PushBackGenerationException(LocMsg msg) {
        super(msg);
    }

    public PushBackGenerationException(LocMsg msg, Throwable cause) {
        super(msg, cause);
    }
}
