package com.qualara.ac.output.xmlhelper.copyright;

/**
 * Marks the classes of the XML helper library.
 */
public @interface Copyright {
}
