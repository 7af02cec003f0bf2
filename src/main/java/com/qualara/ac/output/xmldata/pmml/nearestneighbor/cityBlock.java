/*
 * An empty type with no fields or methods; only whether a ComparisonMeasure holds an instance of
 * it carries meaning.
 */
package com.qualara.ac.output.xmldata.pmml.nearestneighbor;

import com.qualara.ac.output.xmldata.copyright.Copyright;

@Copyright
@SuppressWarnings("PMD")
public class cityBlock {
	
}
