/*
 * Binds the base localization processor to the GLE message bundle, taking the locale as a string.
 */
package com.qualara.ac.output.gle.output.data;

import com.qualara.ac.output.common.LocalizationProcessorBase;

/**
 * Localizes the GLE outputs.
 */
public class LocalizationProcessor extends LocalizationProcessorBase {

	public LocalizationProcessor(String locale) {
		// toLocale accepts "en_US" or "en-US", and null falls back to the default locale.
		super("com.qualara.ac.output.gle.resources.OutputMessages", toLocale(locale));
	}
}
