/*
 * Groups the ParameterStats rows reported under one parameterSource string. The list setter's Path
 * binds each ParameterStats child element to one entry, and the list is stored as given rather
 * than copied.
 */
package com.qualara.ac.output.xmldata.statxml.common;

import com.qualara.ac.output.xmldata.copyright.Copyright;
import com.qualara.ac.output.xmlhelper.annotation.Path;

import java.util.List;

@Copyright
public class ParameterEstimate {
    private String parameterSource;
    private List<ParameterStats> parameterStatsList;

    public String getParameterSource() {
        return parameterSource;
    }

    public void setParameterSource(String parameterSource) {
        this.parameterSource = parameterSource;
    }

    public List<ParameterStats> getParameterStatsList() {
        return parameterStatsList;
    }

    /**
     * Replaces any earlier list outright; entries are not merged with those already held.
     */
    @Path(xpath = "ParameterStats")
    public void setParameterStatsList(List<ParameterStats> parameterStatsList) {
        this.parameterStatsList = parameterStatsList;
    }
}
