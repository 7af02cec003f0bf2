/*
 * Checked exception whose message is built once, at construction, by formatting an OutputMessages
 * key with one or two arguments through LocMsg in the JVM default locale.
 */
package com.qualara.ac.output.common.exception;

import com.qualara.ac.output.common.i18n.as.OutputMessages;
import com.qualara.utilities.i18n.LocMsg;

import java.util.Locale;

public class OutputMessageException extends Exception {
	private static final long serialVersionUID = 1L;

	public OutputMessageException(OutputMessages ivBadXmlFile, String name) { super(new LocMsg(ivBadXmlFile, name).getLocalizedMessage(Locale.getDefault())); }	
	public OutputMessageException(OutputMessages ivBadXmlFile, String item, String name) { super(new LocMsg(ivBadXmlFile, item, name).getLocalizedMessage(Locale.getDefault())); }
}
