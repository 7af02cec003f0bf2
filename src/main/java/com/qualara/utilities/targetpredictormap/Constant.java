package com.qualara.utilities.targetpredictormap;

/**
 * Limits of the target/predictor map.
 */
public final class Constant {
    /**
     * The most hops a distance walk over the map may follow; it bounds the depth of the walk.
     */
    public static final int MAX_DISTANCE_LIMIT = 100;

    private Constant() {
    }
}
