package com.qualara.ac.outputdeprecated.common;

import com.qualara.ac.output.base.util.LogUtils;
import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.ContainerService;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.io.IOUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Class to write JSON content into output containers.
 */
public class OutputContainerWriter {

    private final ContainerService containerService;

    /**
     * Keyed by container name; building a name twice replaces the earlier entry, which
     * getContainers and close then no longer see.
     */
    private HashMap<String, WritableContainer> outputConts;

    /**
     * This is the Constructor.
     *
     * @param containerService
     *            the container service
     */
    public OutputContainerWriter(final ContainerService containerService) {
        this.containerService = containerService;
        this.outputConts = new HashMap<String, WritableContainer>();
    }

    /**
     * Build Output container.
     *
     * @param conatainerName
     *            the container name
     */
    public void buildOutputContainer(final String conatainerName) {

        MetaData metaData = new MetaData(new Tuple2<String, String>("name", conatainerName));

        WritableContainer outputCont = containerService.buildContainer(conatainerName, metaData);

        // Open the container for writing.
        outputCont.open();

        // Add the output cont. to the output containers list.
        this.outputConts.put(conatainerName, outputCont);

    }

    /**
     * Gets the containers.
     *
     * @return the containers
     */
    public List<ReadableContainer> getContainers() {

        List<ReadableContainer> rets = new ArrayList<ReadableContainer>();

        // Order follows HashMap iteration, not the order the containers were built in.
        for (WritableContainer outputCont : this.outputConts.values()) {

            rets.add(outputCont.asReadableContainer());
        }

        return rets;
    }

    /**
     * This method takes a json string as input and writes it to the container.
     *
     * @param containerName
     *        the container name
     * @param jsonString
     *            the json string
     * @param fileName
     *            the file name
     */
    public void writeOutput(final String containerName, final String jsonString, final String fileName) {
        // A null JSON string is written as an empty entry; the container must have been built
        // first, otherwise writeEntry throws a NullPointerException before its try block.
        writeEntry(jsonString == null ? "" : jsonString, fileName, this.outputConts.get(containerName));
    }

    /**
     * This is common method to write entries.
     *
     * @param textContent
     *           the text content
     * @param fileName
     *            the file name
     * @param outContainer
     *            the out container
     */
    private void writeEntry(final String textContent, final String fileName, final WritableContainer outContainer) {
        // Content is written in UTF8 encoding
        OutputStream outputStream = null;
        // The first write for a file name wins; later writes with the same name return without
        // writing or logging.
        if (outContainer.asReadableContainer().getEntry(fileName) != null) {
            return;
        }

        try {
            byte[] bytes = textContent.getBytes("UTF8");
            Tuple2<String, String> metaData = new Tuple2<String, String>("mime-type", "text/json");
            ContainerEntry entry = new ContainerEntry(fileName, new MetaData(metaData));
            outputStream = outContainer.createEntry(entry);
            outputStream.write(bytes);
            outputStream.close();

        } catch (Exception ioEx) {
            LogUtils.getInstance().addException(ioEx).logError();
        } finally {
            if (outputStream != null) {
                IOUtils.close(outputStream);
            }
        }
    }

    public void close() {
        if (this.outputConts.isEmpty()) {
            return;
        }
        for (WritableContainer outputCont : this.outputConts.values()) {
            IOUtils.close(outputCont);
        }
    }
}
