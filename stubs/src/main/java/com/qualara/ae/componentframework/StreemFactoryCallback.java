/*
 * Stand-in for the native component-framework engine (com.qualara.ae.componentframework) behind
 * the legacy components, which is not part of this code base and no registry serves. Written
 * from what this program calls.
 */
package com.qualara.ae.componentframework;

/**
 * Supplies the streams of extra inputs an execution may ask for; the hosted components give an
 * empty one.
 */
public interface StreemFactoryCallback {
}
