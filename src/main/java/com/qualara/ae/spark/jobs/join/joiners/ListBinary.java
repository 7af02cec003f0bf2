/*
 * Packs a list of Binary values into one Binary, so several join values can travel under one key.
 * The serialized form is a count, then each value's class name followed by that value's own
 * fields.
 */
package com.qualara.ae.spark.jobs.join.joiners;

import com.qualara.mapreduce.Binary;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Several values (of one join key), written with their classes.
 */
public class ListBinary implements Binary {

    private static final long serialVersionUID = 1L;

    private List<Binary> binaries = new ArrayList<Binary>();

    public ListBinary() {
    }

    /**
     * Keeps the list that was passed in, not a copy, so later changes to that list show up in this
     * value.
     */
    public ListBinary(List<Binary> binaries) {
        this.binaries = binaries;
    }

    public List<Binary> getBinaries() {
        return binaries;
    }

    @Override
    public void readFields(DataInput in) throws IOException {
        int n = in.readInt();
        binaries = new ArrayList<Binary>(n);
        for (int i = 0; i < n; i++) {
            try {
                // Each class is loaded by name and created through its no-argument constructor. A
                // missing class or constructor surfaces as an IOException.
                Binary b = (Binary) Class.forName(in.readUTF()).newInstance();
                b.readFields(in);
                binaries.add(b);
            } catch (ReflectiveOperationException e) {
                throw new IOException(e);
            }
        }
    }

    @Override
    public void writeFields(DataOutput out) throws IOException {
        out.writeInt(binaries.size());
        for (Binary b : binaries) {
            // The class name is written before the fields so readFields can create the right type.
            // For example, two values are written as the int 2 followed by two name-and-fields
            // blocks.
            out.writeUTF(b.getClass().getName());
            b.writeFields(out);
        }
    }

    @Override
    public int compareTo(Binary o) {
        return o instanceof ListBinary ? Integer.compare(binaries.size(), ((ListBinary) o).binaries.size()) : -1;
    }
}
