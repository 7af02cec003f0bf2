package com.qualara.ac.output.format.formatter;

import java.util.Locale;

/**
 * Formats a value given as text for display in a locale.
 */
public abstract class Formatter {
    protected Locale locale = Locale.getDefault();

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public abstract String format(String value);
}
