package com.qualara.analyticframework.api.exceptions;

import com.qualara.utilities.i18n.LocMsg;

/**
 * Raised when parameters do not meet a director's or component's supported parameters.
 */
public class ParamValidationException extends ComponentException {
    private static final long serialVersionUID = 1L;

    public ParamValidationException(LocMsg locMsg) {
        super(locMsg);
    }
}
