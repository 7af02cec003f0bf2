package com.qualara.utilities.collections;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * The elements of several iterables one after the other, as one iterable, optionally skipping
 * some leading elements and limited to a maximum count. The source iterables are iterated lazily:
 * a source's iterator() is called only when the elements before it are used up.
 * <p>
 * For example sources [a, b], [c], [d, e] with start 1 and max 3 give b, c, d.
 */
public class FlatIterable<T> implements Iterable<T> {

    private final List<? extends Iterable<T>> sources;
    private final long start;
    private final long max;

    /**
     * @param sources the iterables, in order
     * @param start the number of leading elements to skip (0 or less: none)
     * @param max the maximum number of elements returned after the skipped ones (negative: no
     *        limit)
     */
    public FlatIterable(List<? extends Iterable<T>> sources, long start, long max) {
        this.sources = sources == null ? Collections.<Iterable<T>> emptyList() : sources;
        this.start = start;
        this.max = max;
    }

    public FlatIterable(List<? extends Iterable<T>> sources) {
        this(sources, 0, -1);
    }

    @Override
    public Iterator<T> iterator() {
        return new FlatIterator();
    }

    private final class FlatIterator implements Iterator<T> {
        private final Iterator<? extends Iterable<T>> sourceIt = sources.iterator();
        private Iterator<T> current = Collections.<T> emptyIterator();
        private long returned;
        private boolean skipped;

        private boolean advance() {
            while (!current.hasNext()) {
                if (!sourceIt.hasNext())
                    return false;
                Iterable<T> next = sourceIt.next();
                if (next != null) {
                    Iterator<T> it = next.iterator();
                    current = it == null ? Collections.<T> emptyIterator() : it;
                }
            }
            return true;
        }

        private void skipLeading() {
            if (skipped)
                return;
            skipped = true;
            for (long i = 0; i < start; i++) {
                if (!advance())
                    return;
                current.next();
            }
        }

        @Override
        public boolean hasNext() {
            skipLeading();
            if (max >= 0 && returned >= max)
                return false;
            return advance();
        }

        @Override
        public T next() {
            if (!hasNext())
                throw new NoSuchElementException();
            returned++;
            return current.next();
        }

        @Override
        public void remove() {
            current.remove();
        }
    }
}
