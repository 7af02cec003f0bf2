/*
 * Carries one optimizer's accumulated payload between the mappers and reducers of a big data job,
 * tagged with that optimizer's index. Mappers wrap each index's start-value sums or accumulated
 * statistics in one of these, and the reducer merges those with the same index by handing the
 * payloads to the payload's own merge. Serialization writes the payload's class name ahead of its
 * data, so readObject can create an instance by reflection and then let it read the rest of the
 * stream.
 */
package com.qualara.ac.paramdistfit.mr;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmapreduce.Mergeable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * What the mappers of a big data job accumulate for one optimizer (by index): the start-value
 * sums or the accumulated statistics of its distribution, written with their class so they can
 * be read back and merged.
 */
public class PDFBigDataStats implements ACSerializable {

    /**
     * Stays -1 until the two-argument constructor or readObject sets it.
     */
    private int index = -1;
    private ACSerializable payload = null;

    public PDFBigDataStats() {
    }

    public PDFBigDataStats(int index, ACSerializable payload) {
        this.index = index;
        this.payload = payload;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void merge(PDFBigDataStats other) {
        // An empty side takes the other's payload object as it is, and a null other payload leaves
        // this one unchanged; a non-null payload must implement Mergeable, or the cast throws
        // ClassCastException.
        if (payload == null) {
            payload = other.payload;
        } else if (other.payload != null) {
            ((Mergeable) payload).merge(other.payload);
        }
    }

    public int getIndex() {
        return index;
    }

    public ACSerializable getPayload() {
        return payload;
    }

    @Override
    public void writeObject(DataOutput out) throws IOException {
        out.writeInt(index);
        // A null class name marks a missing payload, and readObject relies on it to skip reading
        // any payload bytes.
        ACSerializationUtils.writeString(payload == null ? null : payload.getClass().getName(), out);
        if (payload != null) {
            payload.writeObject(out);
        }
    }

    @Override
    public Object readObject(DataInput in) throws IOException {
        index = in.readInt();
        String className = ACSerializationUtils.readString(in);
        payload = null;
        if (className != null) {
            try {
                // The payload class needs a no-argument constructor; any reflective failure
                // becomes an IOException that names the class.
                payload = (ACSerializable) Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IOException("Cannot create " + className, e);
            }
            payload.readObject(in);
        }
        return this;
    }
}
