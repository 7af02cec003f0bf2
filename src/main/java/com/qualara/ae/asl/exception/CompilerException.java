package com.qualara.ae.asl.exception;

import com.qualara.utilities.i18n.LocException;
import com.qualara.utilities.i18n.LocMsg;
import com.qualara.utilities.i18n.LocMsgId;

/**
 * An ASL program that cannot be compiled or run: a syntax error, an unknown name or field, or a
 * type error (TypeMismatch). The message says where and what, from AslCompilerMessages.
 */
public class CompilerException extends LocException {
    private static final long serialVersionUID = 1L;

    public CompilerException(LocMsg locMsg) {
        super(locMsg);
    }

    public CompilerException(LocMsgId msgId, Object... params) {
        super(msgId, params);
    }
}
