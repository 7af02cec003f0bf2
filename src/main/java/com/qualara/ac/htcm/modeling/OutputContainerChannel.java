/*
 * Wraps a collection of finished containers as a named ContainerChannel so they can be passed to a
 * consumer. Each getContainerIterator call starts a new iterator over the collection, and progress
 * always reads as complete.
 */
package com.qualara.ac.htcm.modeling;

import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;

import java.util.Collection;
import java.util.Iterator;

/**
 * 
 * The Output Container Channel implementation to pass container from MR
 * component to non MR component.
 * 
 */

public class OutputContainerChannel implements ContainerChannel {

    public String copyright() {
        return "Copyright Example Corp. 2011";
    }

    ;

    private String name = null;
    private Iterator<ReadableContainer> itr = null;
    private Collection<ReadableContainer> outputContainer = null;

    public OutputContainerChannel(String containerName,
            Collection<ReadableContainer> outputContainer) {
        this.name = containerName;
        // The collection is held by reference, so later changes to it show through the channel.
        this.outputContainer = outputContainer;
        this.itr = this.outputContainer.iterator();

    }

    public String getName() {
        return name;
    }

    @Override
    public ContainerIterator getContainerIterator() {
        // A fresh iterator on each call lets the channel be walked more than once; an ArrayList
        // iterator fails fast if the list changes during a walk.
        final Iterator<ReadableContainer> containerItr = this.outputContainer.iterator();
        return new ContainerIterator() {

            public float getProgress() {

                // The containers already exist, so progress is fixed at 1.0.
                return 1.0f;
            }

            @Override
            public ReadableContainer next() {
                // Past the end, next throws just as the underlying Iterator does.
                return containerItr.next();
            }

            @Override
            public boolean hasNext() {
                return containerItr.hasNext();
            }
        };
    }

}
