/*
 * Stand-in for the native component-framework engine (com.qualara.ae.componentframework) behind
 * the legacy components, which is not part of this code base and no registry serves. Written
 * from what this program calls.
 */
package com.qualara.ae.componentframework.analytic;

import java.util.Iterator;

/**
 * Iterates the records of an execution's input or output; rewind starts again from the first.
 */
public interface RecordIterator extends Iterator<Object> {
    void rewind();
}
