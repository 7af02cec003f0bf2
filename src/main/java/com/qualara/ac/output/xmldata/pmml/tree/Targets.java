/*
 * An empty class; its instances carry no data and perform no work.
 */
package com.qualara.ac.output.xmldata.pmml.tree;

import com.qualara.ac.output.xmldata.copyright.Copyright;

@Copyright
public class Targets {
}
