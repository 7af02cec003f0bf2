/*
 * Two independent lists, date formats and time formats, each bound by Path to its own child
 * element name. Because paths are relative to this element, these TimeFormat entries are separate
 * from those nested inside each DateFormat.
 */
package com.qualara.ac.output.xmldata.statxml.datamodel;

import com.qualara.ac.output.xmldata.copyright.Copyright;
import com.qualara.ac.output.xmlhelper.annotation.Path;

import java.util.List;

@Copyright
public class FieldFormats {
    private List<DateFormat> dateFormats;
    private List<TimeFormat> timeFormats;

    public List<DateFormat> getDateFormats() {
        return dateFormats;
    }

    @Path(xpath = "DateFormat")
    public void setDateFormats(List<DateFormat> dateFormats) {
        this.dateFormats = dateFormats;
    }

    public List<TimeFormat> getTimeFormats() {
        return timeFormats;
    }

    @Path(xpath = "TimeFormat")
    public void setTimeFormats(List<TimeFormat> timeFormats) {
        this.timeFormats = timeFormats;
    }
}
