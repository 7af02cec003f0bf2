/*
 * Stand-in for the native component-framework engine (com.qualara.ae.componentframework) behind
 * the legacy components, which is not part of this code base and no registry serves. Written
 * from what this program calls.
 */
package com.qualara.ae.componentframework;

/**
 * Loads the engine's native libraries. The stand-in engine runs in Java and has none to load.
 */
public final class NativeLibraryLoader {
    private NativeLibraryLoader() {
    }

    public static void load() {
    }
}
