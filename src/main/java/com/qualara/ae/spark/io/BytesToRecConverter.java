/*
 * Converts serialized record bytes back into a plain list for Spark's Python API. The bytes are
 * read into a Record, and each field's underlying value is copied, in field order, into a new
 * list.
 */
package com.qualara.ae.spark.io;

import com.qualara.datarecord.DataVal;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.io.BytesWritable;
import org.apache.spark.api.python.Converter;

import scala.Serializable;

public class BytesToRecConverter implements Converter<BytesWritable, List<Object>>, Serializable {

    private static final long serialVersionUID = -908146641366694335L;

    public BytesToRecConverter() {

    }

    @Override
    public List<Object> convert(BytesWritable t) {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(t.getBytes()));
        Record rec = new Record();
        rec.readFields(dis);

        List<Object> list = new ArrayList<Object>();

        List<DataVal> dataVals = rec.getFields();
        // A record with no fields yields an empty list.
        for (int i = 0; i < dataVals.size(); i++) {
            DataVal val = dataVals.get(i);
            list.add(val.getUnderlyingValue());
        }
        return list;

    }

}
