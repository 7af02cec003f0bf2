package com.qualara.ac.output.xmldata.pmml.dictionary;

import com.qualara.ac.output.xmldata.copyright.Copyright;

/**
 * A value of a data field: an Interval or a Value.
 */
@Copyright
public interface DiscretizedValue {
}
