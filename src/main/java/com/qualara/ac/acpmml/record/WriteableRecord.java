package com.qualara.ac.acpmml.record;

import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

/**
 * A record whose fields can be set. Each setter returns the record so calls can be chained.
 */
public interface WriteableRecord extends Record {

    WriteableRecord setField(int pos, DataVal value);

    WriteableRecord setField(int pos, String value);

    WriteableRecord setField(int pos, long value);

    WriteableRecord setField(int pos, int value);

    WriteableRecord setField(int pos, double value);
}
