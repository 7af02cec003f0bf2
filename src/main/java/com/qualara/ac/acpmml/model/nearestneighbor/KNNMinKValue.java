package com.qualara.ac.acpmml.model.nearestneighbor;

/**
 * One neighbor found for a case: its 1-based case id and its distance.
 */
public class KNNMinKValue {

    private final int caseId;
    private final double distance;

    public KNNMinKValue(int caseId, double distance) {
        this.caseId = caseId;
        this.distance = distance;
    }

    public int getCaseId() {
        return caseId;
    }

    public double getDistance() {
        return distance;
    }

    @Override
    public String toString() {
        return "KNNMinKValue [caseId=" + caseId + ", distance=" + distance + "]";
    }
}
