package com.qualara.ac.acbase.channels;

import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.ContainerService;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.mimetype.MimeType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helpers for writing model files into output containers and reading entries back. A PMML model
 * goes into a container named "PMML" as the entry "PMML.xml", a StatXML document into a container
 * named "StatXML" as "StatXML.xml"; container and entry carry the file's "mime-type" attribute.
 */
public class ContainerUtils {

    public static final String MIME_TYPE = "mime-type";

    public static final String PMML_ENTRY = "PMML.xml";

    public static final String STATXML_ENTRY = "StatXML.xml";

    /**
     * Attributes naming the mime type.
     */
    public static MetaData createMetaData(MimeType mimeType) {
        return new MetaData(new Tuple2<String, String>(MIME_TYPE, mimeType.getMimeType()));
    }

    public static MetaData createPMMLMetaData() {
        return createMetaData(MimeType.APPLICATION_VND_SPSS_PMML_XML);
    }

    public static MetaData createStatXMLMetaData() {
        return createMetaData(MimeType.APPLICATION_VND_SPSS_STAT_XML);
    }

    /**
     * Opens a new container named containerName and starts its entry entryName; returns the
     * container and the stream the entry content is written to. Finish with closeContainer.
     */
    public static Tuple2<WritableContainer, OutputStream> createOutputContainer(ContainerService containerService,
            String containerName, String entryName, MimeType mimeType) {
        MetaData metaData = createMetaData(mimeType);
        WritableContainer container = containerService.buildContainer(containerName, metaData);
        container.open();
        OutputStream entry = container.createEntry(new ContainerEntry(entryName, metaData));
        return new Tuple2<WritableContainer, OutputStream>(container, entry);
    }

    public static Tuple2<WritableContainer, OutputStream> createPMMLContainer(ContainerService containerService) {
        return createOutputContainer(containerService, ACConstants.CONTAINER_ID_PMML, PMML_ENTRY,
                MimeType.APPLICATION_VND_SPSS_PMML_XML);
    }

    public static Tuple2<WritableContainer, OutputStream> createStatXMLContainer(ContainerService containerService) {
        return createOutputContainer(containerService, ACConstants.CONTAINER_ID_STATXML, STATXML_ENTRY,
                MimeType.APPLICATION_VND_SPSS_STAT_XML);
    }

    /**
     * Ends the entry, then the container; afterwards the container can be read.
     */
    public static void closeContainer(Tuple2<WritableContainer, OutputStream> output) throws IOException {
        try {
            output._2().close();
        } finally {
            output._1().close();
        }
    }

    /**
     * Starts the entry name in an open container; the caller writes the content and closes the
     * stream.
     */
    public static OutputStream createContainerEntry(WritableContainer container, String name, MetaData metaData) {
        return container.createEntry(new ContainerEntry(name, metaData));
    }

    /**
     * Writes the whole stream as the entry name of an open container. The input stream is read to
     * its end but not closed; a failure to read or write ends with UNKNOWN_ERROR.
     */
    public static void copyToContainer(WritableContainer container, MetaData metaData, String name, InputStream in) {
        OutputStream out = createContainerEntry(container, name, metaData);
        try {
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new ACException(e, ACMessages.UNKNOWN_ERROR);
        }
    }

    /**
     * The content of the entry name, or null when the container has no such entry. The caller
     * closes the stream.
     */
    public static InputStream getContainerEntry(ReadableContainer container, String name) {
        ContainerReadEntry entry = container.getEntry(name);
        return entry == null ? null : entry.getData();
    }
}
