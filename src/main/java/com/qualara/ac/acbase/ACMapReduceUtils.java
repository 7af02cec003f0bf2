package com.qualara.ac.acbase;

/**
 * The map-reduce helpers under this package's name (the older flat layout of acbase); all
 * methods are those of com.qualara.ac.acbase.mr.ACMapReduceUtils.
 */
public class ACMapReduceUtils extends com.qualara.ac.acbase.mr.ACMapReduceUtils {
}
