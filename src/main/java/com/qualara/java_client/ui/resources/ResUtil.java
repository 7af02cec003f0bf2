package com.qualara.java_client.ui.resources;

import com.qualara.java_client.core.resources.ComponentResBundle;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Reads the client's texts: from a named bundle, or from the component bundle
 * (ComponentResBundle). A missing key gives the key itself, so the window shows what is missing.
 */
public class ResUtil {

	private ResUtil() {
	}

	public static Locale getLocale() {
		return Locale.getDefault();
	}

	/** The bundle of that base name for the locale, null when there is none. */
	public static ResourceBundle getBundle(String name, Locale locale) {
		try {
			return ResourceBundle.getBundle(name, locale == null ? getLocale() : locale, ResUtil.class.getClassLoader());
		} catch (MissingResourceException e) {
			return null;
		}
	}

	public static String getString(String key) {
		return getString(getBundle(ComponentResBundle.getDefaultResourceBundleName(), getLocale()), key);
	}

	public static String getString(ResourceBundle bundle, String key) {
		return bundle != null && bundle.containsKey(key) ? bundle.getString(key) : key;
	}

	/**
	 * The mnemonic (a KeyEvent code) of the label key: "IDS_X" has it under "IDK_X_KEY", any other
	 * key "k" under "k_KEY"; 0 (none) when it has none.
	 */
	public static Integer getAccessKey(String key) {
		ResourceBundle bundle = getBundle(ComponentResBundle.getDefaultResourceBundleName(), getLocale());
		String name = (key.startsWith("IDS_") ? "IDK_" + key.substring(4) : key) + "_KEY";
		return bundle != null && bundle.containsKey(name) ? (Integer) bundle.getObject(name) : Integer.valueOf(0);
	}
}
