package com.qualara.ac.acbase;

/**
 * The serializable objects of the analytic components under this package's name (the older
 * flat layout of acbase); it is com.qualara.ac.acbase.serialization.ACSerializable, so objects
 * of either name go through the same serialization helpers.
 */
public interface ACSerializable extends com.qualara.ac.acbase.serialization.ACSerializable {
}
