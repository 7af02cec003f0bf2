package com.qualara.ae.iodatadef.writer;

import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;

import java.io.OutputStream;
import java.util.Properties;

/**
 * Writes records to a stream in some data format. Writers are registered by name and MIME type
 * with the IODataService and created through their public no-argument constructor; a caller then
 * calls {@link #init}, writes the records and closes the writer.
 */
public interface Writer {

    /**
     * @return the name the writer is known by, e.g. "csv"
     */
    String getName();

    /**
     * Prepares the writer to write records of the data model to the stream. The properties are
     * writer specific (delimiter, header ...).
     */
    void init(OutputStream out, DataModel dataModel, Properties props);

    /**
     * Writes one record; its fields follow the data model given to {@link #init}.
     */
    void write(Record record);

    /**
     * Flushes what is buffered and closes the stream.
     */
    void close();
}
