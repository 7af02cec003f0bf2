package com.qualara.utilities.strings;

import java.security.SecureRandom;
import java.util.Random;

/**
 * String helpers: emptiness tests, lenient number parsing, joining, escaping for JSON string
 * literals and random strings.
 */
public final class StringUtils {

    private static final String ALPHANUMERIC = "abcdefghijklmnopqrstuvwxyz0123456789"; //$NON-NLS-1$
    private static final String DIGITS = "0123456789"; //$NON-NLS-1$
    private static final Random RANDOM = new SecureRandom();

    private StringUtils() {
    }

    /**
     * @return true for null or ""
     */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * @return the trimmed string as a Double, or null when it is null or not a number
     */
    public static Double toDouble(String s) {
        if (s == null)
            return null;
        try {
            return Double.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * @return the trimmed string as an int, or defaultValue when it is null or not an int
     */
    public static int toInt(String s, int defaultValue) {
        if (s == null)
            return defaultValue;
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Joins the elements with the separator, e.g. {"a","b"} and "," give "a,b". A null element
     * is written as "null"; a null array gives null.
     */
    public static String arrayToString(String[] values, String separator) {
        if (values == null)
            return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0 && separator != null)
                sb.append(separator);
            sb.append(values[i]);
        }
        return sb.toString();
    }

    /**
     * Escapes the text for use inside a double-quoted JSON (or JavaScript) string literal:
     * backslash and double quote get a backslash, control characters become \b \f \n \r \t or
     * a \\uXXXX escape, and the line separators U+2028/U+2029 become \\u escapes too. For example
     * a"b becomes a\"b. Null gives null.
     */
    public static String escapeChars(String s) {
        if (s == null)
            return null;
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '"':
                sb.append("\\\""); //$NON-NLS-1$
                break;
            case '\\':
                sb.append("\\\\"); //$NON-NLS-1$
                break;
            case '\b':
                sb.append("\\b"); //$NON-NLS-1$
                break;
            case '\f':
                sb.append("\\f"); //$NON-NLS-1$
                break;
            case '\n':
                sb.append("\\n"); //$NON-NLS-1$
                break;
            case '\r':
                sb.append("\\r"); //$NON-NLS-1$
                break;
            case '\t':
                sb.append("\\t"); //$NON-NLS-1$
                break;
            default:
                if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                    sb.append(String.format("\\u%04x", (int) c)); //$NON-NLS-1$
                } else {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }

    /**
     * @return a random string of length lower-case letters and digits, e.g. for unique file names
     */
    public static String randomString(int length) {
        return random(ALPHANUMERIC, length);
    }

    /**
     * @return a random string of length decimal digits (it may start with 0)
     */
    public static String randomNumber(int length) {
        return random(DIGITS, length);
    }

    private static String random(String alphabet, int length) {
        StringBuilder sb = new StringBuilder(Math.max(length, 0));
        for (int i = 0; i < length; i++)
            sb.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return sb.toString();
    }
}
