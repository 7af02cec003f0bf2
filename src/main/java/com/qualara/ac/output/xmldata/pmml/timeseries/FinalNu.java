/*
 * An empty class: it has no state to set or read and no behaviour.
 */
package com.qualara.ac.output.xmldata.pmml.timeseries;

import com.qualara.ac.output.xmldata.copyright.Copyright;

@Copyright
public class FinalNu {
}
