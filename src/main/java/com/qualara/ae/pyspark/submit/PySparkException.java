package com.qualara.ae.pyspark.submit;

import com.qualara.utilities.i18n.LocException;
import com.qualara.utilities.i18n.LocMsg;
import com.qualara.utilities.i18n.LocMsgId;

/**
 * A Python script could not be run, or what it gave back is wrong; trace is what the script
 * wrote to its error output.
 */
public class PySparkException extends LocException {

    private static final long serialVersionUID = 1L;

    private final String trace;

    public PySparkException(LocMsgId id, Throwable cause, String trace) {
        super(new LocMsg(id, trace == null ? "" : trace), cause);
        this.trace = trace;
    }

    public PySparkException(LocMsgId id, String trace) {
        super(id, (Object) (trace == null ? "" : trace));
        this.trace = trace;
    }

    public String getTrace() {
        return trace;
    }
}
