/*
 * A description plus a list of Coordinates; unlike AbstractVariateData, it offers no lookup by
 * feature, field or statistic.
 */
package com.qualara.ac.output.xmldata.statxml.common;

import com.qualara.ac.output.xmldata.copyright.Copyright;
import com.qualara.ac.output.xmlhelper.annotation.Path;

import java.util.List;

@Copyright
public class CoordinatesGroup {
    private String description;
    private List<Coordinates> coordinatesList;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<Coordinates> getCoordinatesList() {
        return coordinatesList;
    }

    /**
     * Path selects the Coordinates child elements, so the list holds one entry for each such
     * element.
     */
    @Path(xpath = "Coordinates")
    public void setCoordinatesList(List<Coordinates> coordinatesList) {
        this.coordinatesList = coordinatesList;
    }
}
