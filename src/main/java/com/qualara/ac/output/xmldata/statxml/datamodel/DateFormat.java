/*
 * A date format type together with a list of TimeFormat entries. The list is bound by Path to
 * TimeFormat child elements of this element, so a date format can carry its own time formats.
 */
package com.qualara.ac.output.xmldata.statxml.datamodel;

import com.qualara.ac.output.xmldata.copyright.Copyright;
import com.qualara.ac.output.xmlhelper.annotation.Path;

import java.util.List;

@Copyright
public class DateFormat {
    private DateFormatType formatType;
    private List<TimeFormat> timeFormats;

    public DateFormatType getFormatType() {
        return formatType;
    }

    public void setFormatType(DateFormatType formatType) {
        this.formatType = formatType;
    }

    public List<TimeFormat> getTimeFormats() {
        return timeFormats;
    }

    @Path(xpath = "TimeFormat")
    public void setTimeFormats(List<TimeFormat> timeFormats) {
        this.timeFormats = timeFormats;
    }

    /**
     * Ten constants, the only values the formatType property can hold.
     */
    public enum DateFormatType {
        YMD, MDY, DMY, YDAYNO, MONTHNAMEY, QY, WY, MONTHNAME, DAYNAME, DMONTHNAMEY
    }
}
