package com.qualara.ac.srf.extractstats.saxhelper;

import org.xml.sax.Attributes;

/**
 * Attribute reading shared by the processors.
 */
final class SAXUtil {
    private SAXUtil() {
    }

    /**
     * @return the attribute as a number, NaN when it is absent or not a number
     */
    static double number(Attributes attributes, String name) {
        String v = attributes.getValue(name);
        if (v == null) {
            return Double.NaN;
        }
        try {
            return Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }
}
