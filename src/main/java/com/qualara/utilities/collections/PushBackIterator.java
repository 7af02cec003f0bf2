package com.qualara.utilities.collections;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator that first returns elements pushed back in front of another iterator, then the
 * elements of that iterator. Typical use: an element read ahead (e.g. to learn a key) is handed
 * back so the consumer still sees it.
 */
public class PushBackIterator<T> implements Iterator<T> {

    private final Iterator<T> source;
    private final Deque<T> pushedBack = new ArrayDeque<T>();

    /**
     * @param source the iterator continued after the pushed-back elements
     * @param pushedBack elements returned first, in the collection's order
     */
    public PushBackIterator(Iterator<T> source, Collection<? extends T> pushedBack) {
        this.source = source;
        if (pushedBack != null) {
            for (T t : pushedBack)
                this.pushedBack.addLast(wrapNull(t));
        }
    }

    /**
     * @param source the iterator continued after the pushed-back element
     * @param pushedBack the element returned first
     */
    public PushBackIterator(Iterator<T> source, T pushedBack) {
        this.source = source;
        this.pushedBack.addLast(wrapNull(pushedBack));
    }

    /**
     * Puts an element in front: it is returned by the next call to next.
     */
    public void pushBack(T element) {
        pushedBack.addFirst(wrapNull(element));
    }

    @Override
    public boolean hasNext() {
        return !pushedBack.isEmpty() || (source != null && source.hasNext());
    }

    @Override
    public T next() {
        if (!pushedBack.isEmpty())
            return unwrapNull(pushedBack.removeFirst());
        if (source == null)
            throw new NoSuchElementException();
        return source.next();
    }

    /**
     * Removes from the source the element it last returned; pushed-back elements cannot be
     * removed.
     */
    @Override
    public void remove() {
        if (source == null)
            throw new IllegalStateException();
        source.remove();
    }

    // ArrayDeque holds no nulls, so a pushed-back null is stored as a marker.
    private static final Object NULL = new Object();

    @SuppressWarnings("unchecked")
    private T wrapNull(T t) {
        return t == null ? (T) NULL : t;
    }

    private T unwrapNull(T t) {
        return t == NULL ? null : t;
    }
}
