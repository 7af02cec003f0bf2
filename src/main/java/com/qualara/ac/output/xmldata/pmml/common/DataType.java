package com.qualara.ac.output.xmldata.pmml.common;

import com.qualara.ac.output.xmldata.copyright.Copyright;

/**
 * The dataType of a PMML field; keywords carry a leading underscore.
 */
@Copyright
public enum DataType {
    string, integer, _float, _double, _boolean, date, time, dateTime;

    public boolean isString() {
        return this == string;
    }
}
