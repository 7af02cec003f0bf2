/*
 * Exposes the schema container to the framework as a named container channel. Each call to
 * getContainerIterator asks the producer to build and write a new container immediately. It then
 * wraps that container in an iterator that yields its readable view exactly once.
 */
package com.qualara.ac.hcatalogread;

import com.qualara.ae.hcatalogcommon.HCatalogSchema;
import com.qualara.analyticframework.api.container.ContainerService;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;

/**
 * Container channel providing the container with the HCatalog schema.
 */
class HCatalogReadContainerChannel implements ContainerChannel
{
    private static final String CHANNEL_NAME = "DataReadOutputContainerChannel"; //$NON-NLS-1$

    /** The container producer. */
    private HCatalogReadContainerProducer contanerProducer = null;

    /**
     * Ctor.
     * 
     * @param containerService
     *            the container service
     * @param hCatSchema
     *            the HCatalog schema
     */
    HCatalogReadContainerChannel(ContainerService containerService, final HCatalogSchema hCatSchema)
    {
        // The producer is built once per channel and reused by every getContainerIterator call.
        this.contanerProducer = new HCatalogReadContainerProducer(containerService, hCatSchema);
    }

    @Override
    public String getName()
    {
        return CHANNEL_NAME;
    }

    @Override
    public ContainerIterator getContainerIterator()
    {
        // The container is created eagerly, before the iterator is returned, so a write failure
        // surfaces from getContainerIterator rather than from next.
        final WritableContainer outputContainer = contanerProducer.createContainer();
        return new ContainerIterator()
        {
                    boolean hasNext = true;

                    @Override
                    public ReadableContainer next()
                    {
                        hasNext = false;
                        return outputContainer.asReadableContainer();
                    }

                    @Override
                    public boolean hasNext()
                    {
                        return hasNext;
                    }

                    @Override
                    public float getProgress()
                    {
                        // Progress jumps from 0 before the single element is taken to 100 after
                        // it, with no value in between.
                        return hasNext ? 0.0f : 100.0f;
                    }
        };
    }
}
