package com.qualara.ac.output.common.exception;

import com.qualara.ac.output.common.i18n.as.OutputMessages;

/**
 * Checked exception, so callers must declare it or catch it.
 */
public class OutputMessageException extends Exception {
	private static final long serialVersionUID = 1L;

	public OutputMessageException(OutputMessages ivBadXmlFile, String name) { }	
	public OutputMessageException(OutputMessages ivBadXmlFile, String item, String name) { }
}
