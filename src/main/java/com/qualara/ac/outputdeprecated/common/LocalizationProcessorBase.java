package com.qualara.ac.outputdeprecated.common;

import java.util.Locale;

/**
 * Turns the resource keys of an output component's outputs into text for a locale, as the output
 * library's processor does.
 */
public abstract class LocalizationProcessorBase extends com.qualara.ac.output.common.LocalizationProcessorBase {

    protected LocalizationProcessorBase(String bundleName, Locale locale) {
        super(bundleName, locale);
    }
}
