/*
 * Finds, among a series of containers, the first one that holds a TSDPOutput.json entry. It reads
 * a TSDPOutput from that entry and keeps the container open so the entry can be read again as a
 * stream. The other containers it opens are closed. Each parse call first releases whatever an
 * earlier call held. close releases the current stream and container.
 */
package com.qualara.ac.tsc.base;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tsc.i18n.Messages;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.utilities.io.IOUtils;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.InputStream;

/**
 *  Helper class used by components to read the TSDPOutput from their input containers.
 */
public class ContainerParser {

    /**
     * The container and entry found by the last successful parse; both are null after a failed
     * one.
     */
    private ReadableContainer inputContainer;
    private ContainerReadEntry entry;

    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }

    private InputStream is = null;
    private TSDPOutput tsdpOutput;

    
    /**
     *  Parses the incoming container iterator
     * @param containerIter
     */
    public void parse(ContainerIterator containerIter) {
        // Closes the container and stream from a previous parse before the fields are cleared, so
        // they are not left open.
        close();
        is = null;
        inputContainer = null;
        entry = null;
        tsdpOutput = null;
        
        while (containerIter.hasNext() && tsdpOutput == null) {
            ReadableContainer inputContainer = containerIter.next();
            inputContainer.open();
            ContainerReadEntry entry = inputContainer.getEntry("TSDPOutput.json");
            if (entry != null) {
                this.inputContainer = inputContainer;
                this.entry = entry;
                tsdpOutput = new TSDPOutput(entry.getData(), true);
                // Stops at the first match, so later containers are not opened or read.
                break;
            }
            // Containers without the entry are closed right away.
            IOUtils.close(inputContainer);
        }
        if (tsdpOutput == null) {
            // Reached when no container holds TSDPOutput.json, including when the iterator is
            // empty.
            throw new ACException(Messages.INVALID_INPUT_CONTAINER);
        }
    }
    

    public TSDPOutput getTsdpOutput() {
        return tsdpOutput;
    }

    public void close() {
        IOUtils.close(is);
        IOUtils.close(inputContainer);
    }

    public InputStream getInputStream() {
        // Each call closes the previous stream and opens a new buffered one over the entry's data,
        // so only the latest returned stream stays usable. A successful parse must come first,
        // since entry is null otherwise.
        IOUtils.close(is);
        is = new BufferedInputStream(entry.getData());
        return is;
    }

}
