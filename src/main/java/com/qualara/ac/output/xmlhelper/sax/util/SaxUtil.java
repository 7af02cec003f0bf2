package com.qualara.ac.output.xmlhelper.sax.util;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

public class SaxUtil {

    private SaxUtil() {
    }

    /**
     * Attributes by their name (the qualified name when the reader gives no local name).
     */
    public static Map<String, String> attributesToMap(Attributes atts) {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < atts.getLength(); i++) {
            String name = atts.getLocalName(i);
            if (name == null || name.isEmpty()) {
                name = atts.getQName(i);
            }
            map.put(name, atts.getValue(i));
        }
        return map;
    }
}
