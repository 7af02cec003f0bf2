/*
 * Holds a stream's components in the order given and finds them by stream id; the list is filled
 * once at construction and can only be read afterwards.
 */
package com.qualara.analyticframework.api.stream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The components of a stream, in order.
 */
public class Components implements Iterable<StreamComponent> {
    private final List<StreamComponent> components = new ArrayList<StreamComponent>();

    public Components(StreamComponent... components) {
        this(Arrays.asList(components));
    }

    /**
     * Copies the given list, so later changes to the caller's list do not reach this one.
     */
    public Components(List<StreamComponent> components) {
        this.components.addAll(components);
    }

    /**
     * The component of that stream id, or null.
     */
    public StreamComponent getComponent(String id) {
        // Linear scan; when two components share an id, the first in order wins.
        for (StreamComponent c : components)
            if (c.getId().equals(id))
                return c;
        return null;
    }

    public int size() {
        return components.size();
    }

    @Override
    public Iterator<StreamComponent> iterator() {
        // Read-only view, so remove() through the iterator throws UnsupportedOperationException.
        return Collections.unmodifiableList(components).iterator();
    }
}
