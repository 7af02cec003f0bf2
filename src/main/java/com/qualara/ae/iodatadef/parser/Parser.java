package com.qualara.ae.iodatadef.parser;

import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;

import java.io.InputStream;
import java.util.Properties;

/**
 * Reads records from a stream of some data format. Parsers are registered by name and MIME type
 * with the IODataService and created through their public no-argument constructor; a caller then
 * calls {@link #init}, reads the data model, iterates the records and closes the parser.
 */
public interface Parser {

    /**
     * Prepares the parser to read from the stream. The properties are parser specific (delimiter,
     * header, a given data model, split bounds ...).
     */
    void init(InputStream in, Properties props);

    /**
     * @return the data model of the records; valid after {@link #init}
     */
    DataModel getDataModel();

    /**
     * @return true while another record can be read
     */
    boolean hasNext();

    /**
     * @return the next record
     * @throws java.util.NoSuchElementException when there is none
     */
    Record next();

    /**
     * @return how much of the input has been read, between 0 and 1
     */
    float getProgress();

    /**
     * Closes the parser and its input stream.
     */
    void close();
}
