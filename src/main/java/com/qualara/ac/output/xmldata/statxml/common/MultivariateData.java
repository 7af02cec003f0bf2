/*
 * Adds nothing to AbstractVariateData, inheriting its statistics map and coordinate lookups
 * unchanged.
 */
package com.qualara.ac.output.xmldata.statxml.common;

import com.qualara.ac.output.xmldata.copyright.Copyright;

@Copyright
public class MultivariateData extends AbstractVariateData {
}
