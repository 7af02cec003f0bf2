/*
 * A localized exception for a failed Spark ML run. Its message carries the given id and the
 * cause's text, which is "null" when there is no cause.
 */
package com.qualara.ae.sparkmlshell;

import com.qualara.utilities.i18n.LocException;
import com.qualara.utilities.i18n.LocMsg;
import com.qualara.utilities.i18n.LocMsgId;

/**
 * A Spark ML run failed.
 */
public class SparkMLException extends LocException {

    private static final long serialVersionUID = 1L;

    public SparkMLException(LocMsgId id, Throwable cause) {
        super(new LocMsg(id, String.valueOf(cause)), cause);
    }
}
