/*
 * Builds the SVM localizer from the SVM OutputMessages bundle and a locale string converted by
 * toLocale.
 */
package com.qualara.ac.output.svm.output.data;

import com.qualara.ac.output.common.LocalizationProcessorBase;

/**
 * Localizes the SVM outputs.
 */
public class LocalizationProcessor extends LocalizationProcessorBase {

	public LocalizationProcessor(String locale) {
		super("com.qualara.ac.output.svm.resources.OutputMessages", toLocale(locale));
	}
}
