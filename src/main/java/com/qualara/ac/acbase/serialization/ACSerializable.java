package com.qualara.ac.acbase.serialization;

import com.qualara.ac.acbase.ACConstants;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * An object that writes itself to a DataOutput and reads itself back from a DataInput. The two
 * methods must mirror each other exactly: readObject reads the fields in the order writeObject
 * wrote them. This is how the analytic components pass results, shared data and instructions
 * between mappers, reducers and directors (see ACSerializationUtils, ComponentUtils and
 * RecordChannelHelper). Readers are created with their no-argument constructor and then filled by
 * readObject, so an implementation needs an accessible no-argument constructor.
 */
public interface ACSerializable {

    /**
     * Writes the state of this object.
     */
    void writeObject(DataOutput dataOutput) throws IOException;

    /**
     * Replaces the state of this object with the state read from dataInput, as written by
     * writeObject. Returns the object read, normally this object.
     */
    Object readObject(DataInput dataInput) throws IOException;

    /**
     * The copyright notice of the implementation; implementations may name their own.
     */
    default String copyright() {
        return ACConstants.COPYRIGHT;
    }
}
