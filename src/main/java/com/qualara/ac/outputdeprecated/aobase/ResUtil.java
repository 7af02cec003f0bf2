package com.qualara.ac.outputdeprecated.aobase;

import com.qualara.ac.output.base.util.LogUtils;

import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

/** Utility class for loading localized resources and image resources
 * through the class loader.
 */
public class ResUtil {
    /**
     * Suffix to add to a label key to find the key for the corresponding accelerator
     * */
    private static final String KEY_SUFFIX = "_KEY";
    
    /** Sets the locale for AC Resources
     * @param pLocale Users language preference locale
     */
    public static void setLocale(Locale pLocale) {
        // Replaces the cached bundle for every caller of getLabels(); if loading fails this is
        // null, and getLabels() then reloads with the default locale.
        sComponentLabels = getBundle(OutputResourceBundle.getDefaultResourceBundleName(), pLocale);
}

    /**
     * @return the default locale
     */
    public static Locale getLocale() {
        // Returns the JVM default, not the locale passed to setLocale().
        return Locale.getDefault();
    }

    /**
     * Gets resources as ResourceBundle object
     * If locale is not specified, default locale will be used 
     * @param pResourceBundleName auxiliary resource other than default AC resource
     * @return the bundle, or null if it cannot be loaded
     */
    public static ResourceBundle getBundle(String pResourceBundleName, Locale pLocale) {
        // If bundle name is an empty string, use the default name
        String goodResourceName = pResourceBundleName;
        // A null or empty name falls back to the default bundle name.
        if (pResourceBundleName == null || pResourceBundleName.equals("")) {
            goodResourceName = OutputResourceBundle.getDefaultResourceBundleName();
        }
        ResourceBundle res = null;
        Locale locale = pLocale == null ? Locale.getDefault() : pLocale;

        try {
            // A missing bundle is swallowed here and the method returns null.
            res = ResourceBundle.getBundle(goodResourceName, locale, ResUtil.class.getClassLoader());
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * Translation based current locale setting using default AC resource as a lookup
     * @param pKey Resource key
     * @return translation
     */
    public static String getString(String pKey) {
       return getString(getLabels(), pKey);
    }

    /**
     * Translation given a label key and a ResourceBundle
     * @param pResource given ResourceBundle to look for
     * @param pKey Resource key
     * @return translation
     */
    public static String getString(ResourceBundle pResource, String pKey) {
        String str = null;
        try {
            // A null bundle or a missing key returns the key itself, so callers show the key
            // rather than null.
            if (null != pResource && pResource.containsKey(pKey)) {
                str = pResource.getString(pKey);
                return str;
            } else {
                // An empty key is returned without logging.
                if (pKey.equals(""))
                    return pKey;
                LogUtils.getInstance().setStackLevels(10).logError(pKey+" not found.");
                return pKey;
            }

        } catch (Exception e) {
            // Reached when the value is not a String or pKey is null with no bundle; the method
            // then returns null.
            LogUtils.getInstance().setStackLevels(10).addException(e).logError("Error when translating "+pKey);
        }
        return str;
    }

    /**
     * Gets the DlgAccessKey corresponding to label key using current locale.
     * @param pKey Unique lookup key identifying the string
     * @return The mnemonic as an Integer, or null if not found
     */
    public static Integer getDlgAccessKey(String pKey) {
        return getDlgAccessKey(getLabels(), pKey);
    }

    public static Integer getDlgAccessKey(ResourceBundle pResource, String key) {
        Integer keyInteger = null;
        try {
            // Looks up the key plus "_KEY", e.g. "OK" becomes "OK_KEY"; a missing or non-Integer
            // value gives null.
            keyInteger = (Integer) getObject(key + KEY_SUFFIX, pResource);
        } catch (Exception e) {
        }
        return keyInteger;
    }

    public static Object getObject(String key, ResourceBundle resources) {
        Object obj = null;
        try {
            // A null bundle or missing key is swallowed and yields null.
            obj = resources.getObject(key);
        } catch (Exception e) {
        }
        return obj;
    }

    /**
     * @return component labels
     */
    protected static ResourceBundle getLabels() {
        if (sComponentLabels == null) {
            sComponentLabels = getBundle(null, null);
        }
        return sComponentLabels;
    }

    /** Method to load image and return it in the form of URL
     * @param imageFilePath The name of the image file to get
     * @return The URL to the image 
     */
    public static URL getImageResourceFullPath(String imageFilePath) {
        URL url = null;
        if (imageFilePath != null) {
            // The path is resolved against the class loader root; null if not found.
            url = ResUtil.class.getClassLoader().getResource(imageFilePath);
        }
        return url;

    }

    public static String[] getResStringArray(String key) {
        if (null != key) {
            ResourceBundle labels = getLabels();
            if (null != labels) {
                // Not caught here: a missing key or a non-array value throws to the caller.
                return labels.getStringArray(key);
            }
        }
        return null;
    }
    /**
     * Component labels
     * */
    private static ResourceBundle sComponentLabels = null;

}
