/*
 * An empty class; its instances carry nothing but their type.
 */
package com.qualara.ac.output.xmldata.statxml.datamodel;

import com.qualara.ac.output.xmldata.copyright.Copyright;

@Copyright
public class BaseField {
}
