package com.qualara.ac.output.xmldata.pmml.type;

import com.qualara.ac.output.xmldata.copyright.Copyright;

/**
 * The optype of a PMML field.
 */
@Copyright
public enum Optype_Type {
    categorical, ordinal, continuous
}
