/*
 * Writes the HCatalog schema into a new container as a single entry tagged with a JSON mime type.
 * createContainer builds the container through the container service, opens it and writes the
 * serialized schema into a SCHEMA entry. It closes the container in a finally block before
 * returning it. Any failure along the way is rethrown as a ComponentException carrying a localized
 * message.
 */
package com.qualara.ac.hcatalogread;

import com.qualara.ac.hcatalogread.i18n.Messages;
import com.qualara.ae.hcatalogcommon.HCatalogSchema;
import com.qualara.ae.hcatalogrecord.HCatalogSchemaWriter;
import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.ContainerService;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.exceptions.ComponentException;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.i18n.LocMsg;
import com.qualara.utilities.io.IOUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;

/**
 * Produces the output container holding the HCatalog schema.
 */
class HCatalogReadContainerProducer
{
    /**
     * The same mime-type metadata is attached to both the container and its single entry.
     */
    private static final MetaData META_DATA = new MetaData(new Tuple2<String, String>("mime-type", "application/json")); //$NON-NLS-1$ //$NON-NLS-2$
    private static final String NAME = "DataReadOutputContainer"; //$NON-NLS-1$

    /** The container service. */
    private ContainerService containerService = null;

    /** The HCatalog schema. */
    private HCatalogSchema hCatSchema = null;

    /**
     * Ctor.
     * 
     * @param containerService
     *            the container service
     * @param hCatSchema
     *            the schema
     */
    HCatalogReadContainerProducer(ContainerService containerService, HCatalogSchema hCatSchema)
    {
        this.containerService = containerService;
        this.hCatSchema = hCatSchema;
    }

    /**
     * Creates the container.
     * 
     * @return the container
     */
    WritableContainer createContainer()
    {
        WritableContainer writableContainer = null;
        try
        {
            writableContainer = containerService.buildContainer(NAME, META_DATA);

            writableContainer.open();
            ContainerEntry entry = new ContainerEntry("SCHEMA", META_DATA); //$NON-NLS-1$
            OutputStream os = writableContainer.createEntry(entry);
            // The whole schema is serialized in memory first and then written to the entry stream
            // in one call.
            os.write(getSchemaBytes());
            os.close();

        }
        catch (Exception e)
        {
            // Every failure, including an IOException from serializing or writing, is wrapped with
            // the OUTPUT_CONTAINER_FAILURE message.
            throw new ComponentException(new LocMsg(Messages.OUTPUT_CONTAINER_FAILURE), e);
        }
        finally
        {
            // The container is closed on success too, so callers receive it already closed and
            // read it through asReadableContainer.
            IOUtils.close(new Closeable[] { writableContainer });
        }

        return writableContainer;
    }

    private byte[] getSchemaBytes() throws IOException
    {
        StringWriter stringWriter = new StringWriter();
        HCatalogSchemaWriter schemaWriter = new HCatalogSchemaWriter(stringWriter);
        schemaWriter.write(hCatSchema);
        // Encodes with the charset name UTF8, which Java accepts as an alias for UTF-8.
        return stringWriter.toString().getBytes("UTF8"); //$NON-NLS-1$
    }
}
