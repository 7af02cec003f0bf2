/*
 * Binds the shared output messages bundle, named by BUNDLE, to the given locale through the base
 * localization processor.
 */
package com.qualara.ac.outputcommon.data;

import com.qualara.ac.output.common.LocalizationProcessorBase;

import java.util.Locale;

/**
 * Localizes the outputs several model types share.
 */
public class CommonOutputLocalizationProcessor extends LocalizationProcessorBase {
    public static final String BUNDLE = "com.qualara.ac.outputcommon.resources.OutputMessages";

    public CommonOutputLocalizationProcessor(Locale locale) {
        super(BUNDLE, locale);
    }
}
