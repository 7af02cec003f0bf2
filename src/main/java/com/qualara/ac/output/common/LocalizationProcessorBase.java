package com.qualara.ac.output.common;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Turns the resource keys of the output (titles, labels, footnotes) into text for a locale. A key
 * the bundle lacks is returned as it is.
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

	/**
	 * "en_US" and "en-US" both give the locale en-US; null gives the default locale.
	 */
	protected static Locale toLocale(String locale) {
		return locale == null ? Locale.getDefault() : Locale.forLanguageTag(locale.replace('_', '-'));
	}

	public Locale getLocale() {
		return locale;
	}

	public String process(String key) {
		if (key == null)
			return null;
		if (bundle != null && bundle.containsKey(key))
			return bundle.getString(key);
		return key;
	}

	/**
	 * The text of key with {0}, {1}, ... replaced by params.
	 */
	public String process(String key, Object[] params) {
		return new MessageFormat(process(key), locale).format(params);
	}
}
