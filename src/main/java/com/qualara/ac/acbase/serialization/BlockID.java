package com.qualara.ac.acbase.serialization;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Identifies one chunk of a value that was written in several blocks: the UID of the channel that
 * wrote it, the key of the value, the number of blocks of the value and the index of this block.
 * A reader collects the blocks with the same key and UID and puts them together in index order
 * (see RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks).
 */
public class BlockID implements ACSerializable {

    private String uid;
    private String key;
    private int blockCount;
    private int index;

    /**
     * For readers; the fields are filled by readObject.
     */
    public BlockID() {
        this(null);
    }

    public BlockID(String uid) {
        this.uid = uid;
    }

    public String getUID() {
        return uid;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getBlockCount() {
        return blockCount;
    }

    public void setBlockCount(int blockCount) {
        this.blockCount = blockCount;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * The current state as written by writeObject, so each block can carry its own copy.
     */
    public byte[] write2ByteArray() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            writeObject(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
        }
        return bytes.toByteArray();
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        ACSerializationUtils.writeString(uid, dataOutput);
        ACSerializationUtils.writeString(key, dataOutput);
        dataOutput.writeInt(blockCount);
        dataOutput.writeInt(index);
    }

    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        uid = ACSerializationUtils.readString(dataInput);
        key = ACSerializationUtils.readString(dataInput);
        blockCount = dataInput.readInt();
        index = dataInput.readInt();
        return this;
    }

    @Override
    public String toString() {
        return "BlockID [uid=" + uid + ", key=" + key + ", blockCount=" + blockCount + ", index=" + index + "]";
    }
}
