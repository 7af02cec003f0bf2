package com.qualara.ac.acpmml.model.cluster;

/**
 * One PMML Cluster: its label, the number of training cases in it, its center (one value per
 * center field), its cluster feature for two-step scoring, the distance threshold used for
 * outlier detection and the position of a Kohonen map cell.
 */
public class ClusterStats {

    private final String label;
    private int size = 0;
    private double[] center = new double[0];
    private CFRecord cfrecord = new CFRecord();
    private double distanceThreshold = Double.NaN;
    private int coord1 = -1;
    private int coord2 = -1;

    public ClusterStats(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public double[] getCenter() {
        return center;
    }

    public void setCenter(double[] center) {
        this.center = center != null ? center : new double[0];
    }

    public CFRecord getCfrecord() {
        return cfrecord;
    }

    public void setCfrecord(CFRecord cfrecord) {
        this.cfrecord = cfrecord;
    }

    public double getDistanceThreshold() {
        return distanceThreshold;
    }

    public void setDistanceThreshold(double distanceThreshold) {
        this.distanceThreshold = distanceThreshold;
    }

    /**
     * @return the first coordinate of the Kohonen map cell, -1 when none
     */
    public int getCoord1() {
        return coord1;
    }

    public int getCoord2() {
        return coord2;
    }

    public void setKohonenCoordinates(int coord1, int coord2) {
        this.coord1 = coord1;
        this.coord2 = coord2;
    }
}
