package com.qualara.ac.outputcommon.data;

import com.qualara.ac.output.common.LocalizationProcessorBase;

/**
 * Localizes with the bundle a model's outputs name.
 */
public class CommonLocalizationProcessor extends LocalizationProcessorBase {

    public CommonLocalizationProcessor(String bundleName, String locale) {
        super(bundleName, toLocale(locale));
    }
}
