package com.qualara.ae.sql.function.exception;

import com.qualara.utilities.i18n.LocException;
import com.qualara.utilities.i18n.LocMsg;

/**
 * An expression or function cannot be written as SQL for the database.
 */
public class SqlFunctionException extends LocException {
    private static final long serialVersionUID = 1L;

    public SqlFunctionException(LocMsg msg) {
        super(msg);
    }
}
