package com.qualara.ae.module;

/**
 * A module that can be taken out of the engine again: {@link #release()} undoes what
 * {@link #boot()} did (removes the services it registered, stops its threads ...).
 */
public interface ReleasableModule extends Module {

    /**
     * Releases what boot registered or started.
     */
    void release();
}
