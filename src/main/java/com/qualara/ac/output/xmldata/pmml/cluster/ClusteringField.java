/*
 * Empty PMML clustering field type that declares no members.
 */
package com.qualara.ac.output.xmldata.pmml.cluster;

import com.qualara.ac.output.xmldata.copyright.Copyright;

@Copyright
public class ClusteringField {
}
