/*
 * Maps each covariance matrix kind to its text label and back. toString and fromString round-trip
 * for the three named kinds, and any other label becomes Unknown.
 */
package com.qualara.ac.ppm.output;

public enum CovarMatrixType {
    Unknown,
    SpatialCovarMatrix,
    InverseOfSpatialCovarMatrix,
    BetaCovarMatrix;

    @Override
    public String toString() {
        String value;
        switch (this) {
            case SpatialCovarMatrix:
                value = "SpatialCovarianceMatrix";
                break;

            case InverseOfSpatialCovarMatrix:
                value = "InverseOfSpatialCovarianceMatrix";
                break;

            case BetaCovarMatrix:
                value = "BetaCovarianceMatrix";
                break;

            // Unknown yields lowercase "unknown". fromString does not match that label, so it
            // still comes back as Unknown.
            default:
                value = "unknown";
        }

        return value;
    }

    /**
     * Matching is exact and case-sensitive. A null value throws NullPointerException at the first
     * equals call.
     */
    public static CovarMatrixType fromString(final String value) {
        // Starting from Unknown lets any unmatched label fall through to it.
        CovarMatrixType type = CovarMatrixType.Unknown;

        if (value.equals("SpatialCovarianceMatrix")) {
            type = CovarMatrixType.SpatialCovarMatrix;
        } else if (value.equals("InverseOfSpatialCovarianceMatrix")) {
            type = CovarMatrixType.InverseOfSpatialCovarMatrix;
        } else if (value.equals("BetaCovarianceMatrix")) {
            type = CovarMatrixType.BetaCovarMatrix;
        }

        return type;
    }
}
