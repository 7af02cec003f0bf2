package com.qualara.ac.acbase;

/**
 * The serialization helpers under this package's name (the older flat layout of acbase); all
 * methods are those of com.qualara.ac.acbase.serialization.ACSerializationUtils.
 */
public class ACSerializationUtils extends com.qualara.ac.acbase.serialization.ACSerializationUtils {
}
