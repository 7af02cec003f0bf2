package com.qualara.ac.acbase;

/**
 * The container helpers under this package's name (the older flat layout of acbase); all methods
 * are those of com.qualara.ac.acbase.channels.ContainerUtils.
 */
public class ContainerUtils extends com.qualara.ac.acbase.channels.ContainerUtils {
}
