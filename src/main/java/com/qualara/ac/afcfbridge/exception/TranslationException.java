package com.qualara.ac.afcfbridge.exception;

import com.qualara.analyticframework.api.exceptions.ComponentException;
import com.qualara.utilities.i18n.LocMsg;

/**
 * A value, field or container that cannot be translated between the analytic framework and the
 * component framework.
 */
public class TranslationException extends ComponentException {
	private static final long serialVersionUID = 1L;

	public TranslationException(LocMsg msg) {
		super(msg);
	}

	public TranslationException(LocMsg msg, Throwable cause) {
		super(msg, cause);
	}
}
