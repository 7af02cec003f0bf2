/*
 * Empty PMML numeric info type that declares no members.
 */
package com.qualara.ac.output.xmldata.pmml.common;

import com.qualara.ac.output.xmldata.copyright.Copyright;

@Copyright
public class NumericInfo {
}
