/*
 * Empty PMML header type that declares no fields or methods.
 */
package com.qualara.ac.output.xmldata.pmml;

import com.qualara.ac.output.xmldata.copyright.Copyright;

@Copyright
public class Header {
}
