/*
 * Localizes texts with the output component's default bundle, after converting the locale string
 * through the base class's toLocale.
 */
package com.qualara.ac.outputdeprecated.aobase;

import com.qualara.ac.outputdeprecated.common.LocalizationProcessorBase;

/**
 * Localizes with the output component's bundle.
 */
public class OutputLocalizationProcessor extends LocalizationProcessorBase {

    public OutputLocalizationProcessor(String locale) {
        super(OutputResourceBundle.getDefaultResourceBundleName(), toLocale(locale));
    }
}
