package com.qualara.ae.orchestrator.reader;

import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;

import java.util.Iterator;

/**
 * The records of one data source, as a {@link DataReadProvider} opened it: the data model first,
 * then the records in order. Close it when done.
 */
public interface DataReader extends Iterator<Record> {

    /**
     * @return the data model of the records
     */
    DataModel getDataModel();

    /**
     * Releases what the reader holds (connection, stream).
     */
    void close();
}
