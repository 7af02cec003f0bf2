package com.qualara.mapreduce;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

/**
 * A key or value that map-reduce jobs move between their stages: it writes its fields to a
 * DataOutput and reads them back from a DataInput (a class with a no-argument constructor, so the
 * stages can rebuild it), and orders itself among keys.
 */
public interface Binary extends Comparable<Binary>, Serializable {

    void readFields(DataInput in) throws IOException;

    void writeFields(DataOutput out) throws IOException;
}
