package com.qualara.analyticframework.commons;

import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.pull.CustomRecordChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Helpers that turn arrays, lists and iterators into the framework's traversables.
 */
public final class AFUtils {
    private AFUtils() {
    }

    @SafeVarargs
    public static <T> Traversable<T> toTraversable(T... items) {
        return toTraversable(Arrays.asList(items).iterator());
    }

    public static <T> Traversable<T> toTraversable(final Iterator<T> iterator) {
        return new Traversable<T>() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public T next() {
                return iterator.next();
            }
        };
    }

    /**
     * A builder whose every build() traverses the same items from the start.
     */
    @SafeVarargs
    public static <T> TraversableBuilder<T> toTraversableBuilder(T... items) {
        return toTraversableBuilder(Arrays.asList(items));
    }

    /**
     * A builder whose every build() traverses the list as it holds then, so a caller that keeps
     * the builder (as ADMM's mapper agent does) sees the channels replaced in the list since.
     */
    public static <T> TraversableBuilder<T> toTraversableBuilder(final List<T> items) {
        return new TraversableBuilder<T>() {
            @Override
            public Traversable<T> build() {
                return toTraversable(new ArrayList<T>(items).iterator());
            }
        };
    }

    /**
     * The channels of the builder that are not CustomRecordChannels (those carry side data, not
     * the stream's records). A null builder gives an empty traversable.
     */
    public static Traversable<RecordChannel> filterOutCustomRecordChannels(TraversableBuilder<RecordChannel> builder) {
        List<RecordChannel> channels = new ArrayList<RecordChannel>();
        if (builder != null) {
            Traversable<RecordChannel> all = builder.build();
            while (all.hasNext()) {
                RecordChannel channel = all.next();
                if (!(channel instanceof CustomRecordChannel))
                    channels.add(channel);
            }
        }
        return toTraversable(channels.iterator());
    }
}
