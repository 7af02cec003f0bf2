package com.qualara.ac.outputdeprecated.common;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Turns the resource keys of an output into text for a locale; a key the bundle lacks is returned
 * as it is.
 */
public abstract class LocalizationProcessorBase {
    private final Locale locale;
    private ResourceBundle bundle;

    protected LocalizationProcessorBase(String bundleName, Locale locale) {
        this.locale = locale == null ? Locale.getDefault() : locale;
        try {
            bundle = ResourceBundle.getBundle(bundleName, this.locale);
        } catch (MissingResourceException e) {
            bundle = null;
        }
    }

    public String process(String key) {
        if (key != null && bundle != null && bundle.containsKey(key))
            return bundle.getString(key);
        return key;
    }

    public String process(String key, Object[] params) {
        return new MessageFormat(process(key), locale).format(params);
    }
}
