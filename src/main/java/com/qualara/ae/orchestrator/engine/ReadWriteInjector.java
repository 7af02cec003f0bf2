package com.qualara.ae.orchestrator.engine;

import com.qualara.ae.iodatadef.parser.Parser;
import com.qualara.ae.iodatadef.writer.Writer;

/**
 * Decides the data format the engine reads and writes its intermediate data (the records passed
 * between the steps of a job) in. Registered as a service; the engine and its job runners take
 * the builder for each read and write.
 */
public interface ReadWriteInjector {

    /**
     * Makes the readers and writers of one data format.
     */
    interface ReadWriteBuilder {

        /**
         * @return the MIME type of the data format, e.g. "application/vnd.spss.data+bin"
         */
        String getMimeType();

        /**
         * @return a new, uninitialised parser for the format
         */
        Parser createParser();

        /**
         * @return a new, uninitialised writer for the format
         */
        Writer createWriter();
    }

    /**
     * @return the builder of the format intermediate data is kept in
     */
    ReadWriteBuilder getBuilder();
}
