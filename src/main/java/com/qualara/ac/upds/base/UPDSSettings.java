package com.qualara.ac.upds.base;

import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.upds.i18n.Messages;
import com.qualara.analyticframework.api.parameters.Parameters;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class UPDSSettings {
	
	public String copyright(){
		return "Copyright Example Corp. 2011";
	}
	
	private static final Logger log = Logger.getLogger(UPDSSettings.class);
	/**
	 * sign of update all summaries
	 */
	private boolean ifUpdateAllSummaries = true;

	/**
	 * Parse settings from parameters
	 * @param parameters	parameters which indicate the settings
	 */
	public void parseParameters(Parameters parameters) {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("[upds settings] parseParameters() Enter");
		}
		try {
			ParamParser parser = ParamParser.getParser(parameters);

			// The key must match the one registered in SupportedParameters. The field is assigned
			// only after the parser has been created, so a failure leaves the previous value in
			// place.
			ifUpdateAllSummaries = parser.getBool("IfUpdateAllSummaries");

		} catch (Exception e) {
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("[pi pisettings] parseParameters() Failed to parse parameters." + e );
			}
			// Any failure while parsing, including from getParser, is rethrown as ACException with
			// FailToParseSettings.
			throw new ACException(e,
					Messages.FailToParseSettings);
		}

		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("[upds settings] parseParameters() Exit");
		}
	}
	
	/**
	 * get the update flag
	 * @return
	 * 		true-update all summaries, false-keep the data model as it is.
	 */
	public boolean getUpdateFlag(){
		// Returns true until parseParameters assigns a parsed value.
		return ifUpdateAllSummaries;
	}
}
