package com.qualara.ac.outputdeprecated.aobase;

import com.qualara.ac.outputdeprecated.common.LocalizationProcessorBase;

import java.util.Locale;

/**
 * Localizes with the output component's bundle.
 */
public class OutputLocalizationProcessor extends LocalizationProcessorBase {

    public OutputLocalizationProcessor(String locale) {
        super(OutputResourceBundle.getDefaultResourceBundleName(),
                locale == null ? null : Locale.forLanguageTag(locale.replace('_', '-')));
    }
}
