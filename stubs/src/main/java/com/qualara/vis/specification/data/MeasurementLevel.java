/*
 * Stand-in for the visualisation engine (com.qualara.vis), a renderer that is not rebuilt: the
 * members the client views call, over a plain tree of specifications.
 */
package com.qualara.vis.specification.data;

/** Measurement levels of variables. */
public enum MeasurementLevel {
    nominal, ordinal, scale
}
