package com.qualara.ac.acxml.variatedata;

import java.util.List;

/**
 * The data behind one chart of a StatXML: the case counts and one coordinate list per axis, in
 * axis order.
 */
public class VariateData {

    private XMLCounts counts;
    private List<XMLCoordinates> coordinates;

    public XMLCounts getCounts() {
        return counts;
    }

    public void setCounts(XMLCounts counts) {
        this.counts = counts;
    }

    /**
     * @return the list itself, or null when none was set
     */
    public List<XMLCoordinates> getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(List<XMLCoordinates> coordinates) {
        this.coordinates = coordinates;
    }

    @Override
    public String toString() {
        return "VariateData [counts=" + counts + ", coordinates=" + coordinates + "]";
    }
}
