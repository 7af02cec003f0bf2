/*
 * Empty PMML association itemset type, without fields or methods.
 */
package com.qualara.ac.output.xmldata.pmml.association;

import com.qualara.ac.output.xmldata.copyright.Copyright;

@Copyright
public class Itemset {
}
