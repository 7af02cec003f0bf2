package com.qualara.ac.output.xmldata.pmml.type;

import com.qualara.ac.output.xmldata.copyright.Copyright;

/**
 * How a clustering model compares one field of a record with a cluster.
 */
@Copyright
public enum CompareFunction {
    absDiff, gaussSim, delta, equal, table
}
