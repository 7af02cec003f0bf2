/*
 * Static helpers: genRecordKey joins a GeoKeys' key strings with underscores, and isValidString
 * tests for a non-null, non-empty string.
 */
package com.qualara.ac.stemdp.stemdp.base;

public class StemdpUtils {
    public String copyright() {
        return "Copyright Sample Vendor 2011";
    }
    public static String genRecordKey(GeoKeys geoKeys) {
        StringBuilder sb = new StringBuilder();
        for (String key : geoKeys.getKeys()) {
            sb.append(key);
            // key will be like "keyValue1_keyValue2_....keyValuen"
            sb.append("_");
        }
        String str = sb.toString();
        // Drops the trailing separator, so keys ["a","7"] give "a_7".
        return str.substring(0, str.length() - 1);
    }
    
    public static boolean isValidString(String str) {
        return str != null && !str.isEmpty() && str != "";
    }
}
