/*
 * Chains traversable builders end to end: each build() walks the builders in list order, building
 * each part lazily only when the previous one is exhausted.
 */
package com.qualara.analyticframework.commons;

import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Operations on traversables.
 */
public final class TraversableOperations {
    private TraversableOperations() {
    }

    /**
     * A builder that traverses the items of each builder in turn.
     */
    public static <T> TraversableBuilder<T> composeTraversableBuilders(List<TraversableBuilder<T>> builders) {
        // Copy of the list, so later changes to the caller's list do not alter builders already
        // returned.
        final List<TraversableBuilder<T>> parts = new ArrayList<TraversableBuilder<T>>(builders);
        return new TraversableBuilder<T>() {
            @Override
            public Traversable<T> build() {
                return new Traversable<T>() {
                    private int part = -1;
                    private Traversable<T> current = null;

                    @Override
                    public boolean hasNext() {
                        // Loops past null builders and empty parts; for example parts [two items,
                        // null, empty, one item] yield three items.
                        while (current == null || !current.hasNext()) {
                            if (++part >= parts.size())
                                return false;
                            current = parts.get(part) == null ? null : parts.get(part).build();
                        }
                        return true;
                    }

                    @Override
                    public T next() {
                        // Past the end it returns null rather than throwing.
                        return hasNext() ? current.next() : null;
                    }
                };
            }
        };
    }
}
