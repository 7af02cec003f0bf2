/*
 * Stand-in for the native component-framework engine (com.qualara.ae.componentframework) behind
 * the legacy components, which is not part of this code base and no registry serves. Written
 * from what this program calls.
 */
package com.qualara.ae.componentframework.analytic;

/**
 * A container an execution reads or produces, named by its id.
 */
public interface Container {
    String getId();

    /** The container's stream (an input container's content), or null. */
    byte[] getStream();
}
