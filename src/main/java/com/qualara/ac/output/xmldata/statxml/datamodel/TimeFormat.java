/*
 * Holds a single TimeFormatType, one of four constants, and no other state.
 */
package com.qualara.ac.output.xmldata.statxml.datamodel;

import com.qualara.ac.output.xmldata.copyright.Copyright;

@Copyright
public class TimeFormat {
    private TimeFormatType formatType;

    public TimeFormatType getFormatType() {
        return formatType;
    }

    public void setFormatType(TimeFormatType formatType) {
        this.formatType = formatType;
    }

    public enum TimeFormatType {
        HM, HMS, MS, DHMS
    }
}
