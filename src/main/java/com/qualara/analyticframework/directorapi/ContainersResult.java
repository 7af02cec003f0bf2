/*
 * Holds a fixed copy of one channel's containers and exposes them as a CONTAINER result.
 * asContainerChannel gives a channel named by the result's location whose iterators walk the list
 * in order. asInputStream reads only the first container, and there is no record view.
 */
package com.qualara.analyticframework.directorapi;

import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A container result: the containers that one channel produced.
 */
public class ContainersResult extends DirectorExecutionResults.Result {
    private final List<ReadableContainer> containers;

    public ContainersResult(String name, List<ReadableContainer> containers) {
        super(name, ResultType.CONTAINER);
        // Copied, so the caller's list can change afterwards without affecting the result.
        this.containers = new ArrayList<ReadableContainer>(containers);
    }

    @Override
    public ContainerChannel asContainerChannel() {
        // Read once here, so the channel keeps this name even if location is changed later.
        final String name = getLocation();
        return new ContainerChannel() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public ContainerIterator getContainerIterator() {
                // Each call returns a fresh iterator starting at the first container, so the
                // channel can be read more than once.
                return new ContainerIterator() {
                    private int next = 0;

                    @Override
                    public boolean hasNext() {
                        return next < containers.size();
                    }

                    @Override
                    public ReadableContainer next() {
                        // There is no end check, so calling next after hasNext is false throws the
                        // list's IndexOutOfBoundsException.
                        return containers.get(next++);
                    }

                    @Override
                    public float getProgress() {
                        // The fraction handed out so far, e.g. 1 of 4 gives 0.25; an empty result
                        // reports 1 since there is nothing left to read.
                        return containers.isEmpty() ? 1f : (float) next / containers.size();
                    }
                };
            }
        };
    }

    /**
     * The first container's bytes.
     */
    @Override
    public InputStream asInputStream() {
        // Null when there are no containers; later containers cannot be reached through this view.
        return containers.isEmpty() ? null : containers.get(0).asInputStream();
    }

    /**
     * A container result has no records.
     */
    @Override
    public RecordChannel asRecordChannel() {
        return null;
    }
}
