package com.qualara.ac.output.xmldata.copyright;

/**
 * Marks the classes of the PMML, StatXML and graphics XML data library.
 */
public @interface Copyright {
}
