package com.qualara.ac.acpmml.model.nearestneighbor;

/**
 * The kind of the ComparisonMeasure of a nearest neighbor model: a distance (smaller is nearer)
 * or a similarity (larger is nearer).
 */
public enum KNNComparisonMeasureKindType {
    distance, similarity, unknown;

    /**
     * @param value "distance" or "similarity"
     * @return the kind, or unknown for null or another value
     */
    public static KNNComparisonMeasureKindType fromString(String value) {
        if ("distance".equals(value)) {
            return distance;
        }
        if ("similarity".equals(value)) {
            return similarity;
        }
        return unknown;
    }
}
