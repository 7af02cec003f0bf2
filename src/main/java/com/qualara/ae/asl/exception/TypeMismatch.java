package com.qualara.ae.asl.exception;

import com.qualara.ae.asl.AslCompilerMessages;
import com.qualara.ae.asl.compiler.types.Type;
import com.qualara.utilities.i18n.LocMsg;
import com.qualara.utilities.i18n.LocMsgId;

import java.util.Locale;

/**
 * A value or expression whose type does not fit where it is used, e.g. a string compared with a
 * number. When the offending type is given, the message names it after the message proper.
 */
public class TypeMismatch extends CompilerException {
    private static final long serialVersionUID = 1L;

    private final Type foundType;

    public TypeMismatch(LocMsg locMsg, Type foundType) {
        super(locMsg);
        this.foundType = foundType;
    }

    public TypeMismatch(LocMsgId msgId, Object... params) {
        super(msgId, params);
        this.foundType = null;
    }

    /**
     * The type that did not fit, or null when the message names the types itself.
     */
    public Type getFoundType() {
        return foundType;
    }

    @Override
    public String getMessage() {
        if (foundType == null)
            return super.getMessage();
        return new LocMsg(AslCompilerMessages.TYPE_FOUND, super.getMessage(), foundType).getLocalizedMessage(
                Locale.getDefault());
    }
}
