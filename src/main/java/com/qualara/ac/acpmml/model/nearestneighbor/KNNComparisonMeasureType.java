package com.qualara.ac.acpmml.model.nearestneighbor;

/**
 * The measure of the ComparisonMeasure of a nearest neighbor model.
 */
public enum KNNComparisonMeasureType {
    euclidean, squaredEuclidean, cityBlock, chebychev, minkowski, unknown;

    /**
     * @param value the measure name, e.g. "euclidean"; "cityblock" is read as cityBlock
     * @return the measure, or unknown for null or an unrecognized name
     */
    public static KNNComparisonMeasureType fromString(String value) {
        if (value != null) {
            for (KNNComparisonMeasureType t : values()) {
                if (t != unknown && t.name().equalsIgnoreCase(value.trim())) {
                    return t;
                }
            }
        }
        return unknown;
    }
}
