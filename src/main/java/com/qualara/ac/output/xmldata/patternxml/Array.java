/*
 * Holds n, a type and the text of an array, and converts the text into String, Double, Integer or
 * Long values. Every conversion first runs the text through getArrayFromSpaceSeparatedString. That
 * method reads either plain whitespace-separated tokens or double-quoted items with backslash
 * escapes. The numeric conversions then map the MISSING marker to null and parse every other
 * token, each in an array form and a List form with the same element order. The n and type fields
 * are only stored here; no conversion reads them.
 */
package com.qualara.ac.output.xmldata.patternxml;

import com.qualara.ac.output.xmldata.copyright.Copyright;
import com.qualara.ac.output.xmlhelper.annotation.Path;

import java.util.ArrayList;
import java.util.List;

@Copyright
public class Array {

    /**
     * A token equal to this dot becomes null in every numeric conversion, while asStringArray
     * keeps it as ".".
     */
    public static final String MISSING = ".";

    public enum Array_Type {
        _int,
        real,
        string
    }

    private Integer n;
    private Array_Type type;
    private String arrayContent;

    @Path(xpath="text()")
    public String getArrayContent() {
        return arrayContent;
    }

    @Path(xpath="text()")
    public void setTextContent(String arrayContent) {
        this.arrayContent = arrayContent.trim();
    }

    public Integer getN() {
        return n;
    }

    public void setN(Integer n) {
        this.n = n;
    }

    public Array_Type getType() {
        return type;
    }

    public void setType(Array_Type type) {
        this.type = type;
    }

    /**
     * Returns null when no text was set, and an empty array when the text is blank.
     */
    public String[] asStringArray() {
        String[] ret = getArrayFromSpaceSeparatedString(arrayContent);
        return ret;
    }

    /**
     * Example: content "1.5 . 3" gives [1.5, null, 3.0]; a token that is not a number throws
     * NumberFormatException.
     */
    public Double[] asDoubleArray() {
        String[] asStringArray = asStringArray();
        Double[] doubleArray = new Double[asStringArray.length];
        for (int i = 0; i < asStringArray.length; i++) {
            if (MISSING.equals(asStringArray[i])) {
                doubleArray[i] = null;
            } else {
                doubleArray[i] = Double.parseDouble(asStringArray[i]);
            }
        }
        return doubleArray;
    }

    public List<Double> asDoubleListArray() {
        String[] asStringArray = asStringArray();
        List<Double> doubleArray = new ArrayList<Double>();
        for (int i = 0; i < asStringArray.length; i++) {
            if (MISSING.equals(asStringArray[i])) {
                doubleArray.add(null);
            } else {
                doubleArray.add(Double.parseDouble(asStringArray[i]));
            }
        }
        return doubleArray;
    }

    /**
     * Uses Integer.parseInt, so "2.0" or a value beyond the int range throws
     * NumberFormatException; asLongArray accepts values up to the long range.
     */
    public Integer[] asIntArray() {
        String[] asStringArray = asStringArray();
        Integer[] intArray = new Integer[asStringArray.length];
        for (int i = 0; i < asStringArray.length; i++) {
            if (MISSING.equals(asStringArray[i])) {
                intArray[i] = null;
            } else {
                intArray[i] = Integer.parseInt(asStringArray[i]);
            }
        }
        return intArray;
    }

    public List<Integer> asIntListArray() {
        String[] asStringArray = asStringArray();
        List<Integer> intArray = new ArrayList<Integer>();
        for (int i = 0; i < asStringArray.length; i++) {
            if (MISSING.equals(asStringArray[i])) {
                intArray.add(null);
            } else {
                intArray.add(Integer.parseInt(asStringArray[i]));
            }
        }
        return intArray;
    }
    
    public Long[] asLongArray() {
        String[] asStringArray = asStringArray();
        Long[] intArray = new Long[asStringArray.length];
        for (int i = 0; i < asStringArray.length; i++) {
            if (MISSING.equals(asStringArray[i])) {
                intArray[i] = null;
            } else {
                intArray[i] = Long.parseLong(asStringArray[i]);
            }
        }
        return intArray;
    }

    public List<Long> asLongListArray() {
        String[] asStringArray = asStringArray();
        List<Long> intArray = new ArrayList<Long>();
        for (int i = 0; i < asStringArray.length; i++) {
            if (MISSING.equals(asStringArray[i])) {
                intArray.add(null);
            } else {
                intArray.add(Long.parseLong(asStringArray[i]));
            }
        }
        return intArray;
    }

    /**
     * Handles two formats. Text without any double quote is split on runs of whitespace. Text
     * containing one must begin and end with a quote and is read item by item, each item running
     * from an opening quote to the next unescaped quote.
     */
    private static String[] getArrayFromSpaceSeparatedString(String str) {

        if (null == str) {
            return null;
        }

        str = str.trim();

        if (str.length() == 0) {
            return new String[0];
        }

        // Example: "1  2", a newline, then "3" splits to [1, 2, 3].
        if (!str.contains("\"")) {
            return str.split("\\s+");
        }

        // One quote anywhere selects the quoted format, so text such as a "b" without an enclosing
        // pair of quotes is rejected.
        if (!(str.startsWith("\"") && str.endsWith("\""))) {
            throw new IllegalArgumentException("faile to parse string: " + str);
        }

        List<String> items = new ArrayList<String>();
        StringBuilder aItem = null;
        // Between items, space characters, tabs and newlines are skipped. Inside an item, every
        // character is kept; a backslash escapes a following quote, apostrophe or backslash (as
        // XMLHelper.escapeStringForArray writes them).
        for (int index = 0; index < str.length(); index++) {
            char c = str.charAt(index);
            char next = (index == str.length() - 1 ? '\0' : str.charAt(index + 1));

            // An unescaped quote either starts or finishes an item, and the last character also
            // finishes it. Example: "a b" "c" gives [a b, c], with the inner space kept.
            if (c == '"' || next == '\0') {
                if (null == aItem) {
                    aItem = new StringBuilder();
                } else {
                    items.add(aItem.toString());
                    aItem = null;
                }
            } else if (c == '\\') {
                if (aItem == null) {
                    aItem = new StringBuilder();
                }
                if (next == '\\') {
                    aItem.append('\\');
                } else if (next == '"') {
                    aItem.append('"');
                } else if (next == '\'') {
                    aItem.append('\'');
                } else {
                    aItem.append('\\').append(next);
                }
                index++;

            } else if ((!(Character.isSpaceChar(c) || c == '\t') || null != aItem )
                    && (c != '\n' || null != aItem )) {
                if (null == aItem) {
                    aItem = new StringBuilder();
                }
                aItem.append(c);
            }
        }
        return items.toArray(new String[items.size()]);
    }
}
