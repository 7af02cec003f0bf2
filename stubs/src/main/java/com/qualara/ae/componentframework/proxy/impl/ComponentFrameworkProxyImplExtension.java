/*
 * Stand-in for the native component-framework engine (com.qualara.ae.componentframework) behind
 * the legacy components, which is not part of this code base and no registry serves. Written
 * from what this program calls.
 */
package com.qualara.ae.componentframework.proxy.impl;

import com.qualara.ae.componentframework.exception.ComponentFrameworkException;

/**
 * The caller's handle on one execution in the component framework. Cancelling stops the
 * execution (once); closing releases it, after which it can be neither cancelled nor closed again.
 */
public class ComponentFrameworkProxyImplExtension {
    private boolean cancelled = false;
    private boolean closed = false;

    /**
     * Cancels the execution; cancelling it again does nothing.
     * 
     * @throws ComponentFrameworkException
     *             when the execution was closed
     */
    public synchronized void cancelExecute() {
        if (closed) {
            throw new ComponentFrameworkException("The component framework execution is closed");
        }
        cancelled = true;
    }

    /**
     * Releases the execution.
     * 
     * @throws ComponentFrameworkException
     *             when it was closed already
     */
    public synchronized void close() {
        if (closed) {
            throw new ComponentFrameworkException("The component framework execution is closed already");
        }
        closed = true;
    }

    @Override
    public synchronized String toString() {
        return "ComponentFrameworkProxyImplExtension [cancelled=" + cancelled + ", closed=" + closed + "]";
    }
}
