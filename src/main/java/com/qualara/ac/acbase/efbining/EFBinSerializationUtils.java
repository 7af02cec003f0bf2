package com.qualara.ac.acbase.efbining;

import com.qualara.ac.acbase.serialization.ACSerializationUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Writes and reads bin lists: a "ScaBinList" presence header (as ACSerializationUtils writes for
 * every value), the number of bins, whether the list is exact (ScaBinList.isExact) and then each
 * bin.
 */
public class EFBinSerializationUtils {

    public static void writeScaBinList(ScaBinList binList, DataOutput dataOutput) throws IOException {
        ACSerializationUtils.writeObjectExistFlag("ScaBinList", binList != null, dataOutput);
        if (binList != null) {
            dataOutput.writeInt(binList.size());
            dataOutput.writeBoolean(binList.isExact());
            for (ScaBin bin : binList) {
                bin.writeObject(dataOutput);
            }
        }
    }

    /**
     * The list comes from the factory; null when none was written.
     */
    public static ScaBinList readScaBinList(DataInput dataInput, ScaBinListFactory factory) throws IOException {
        ScaBinList binList = null;
        if (ACSerializationUtils.readObjectExistFlag("ScaBinList", dataInput)) {
            int size = dataInput.readInt();
            if (size < 0) {
                throw new IOException("Invalid size: " + size);
            }
            boolean exact = dataInput.readBoolean();
            binList = factory.createBinList(size);
            binList.setExact(exact);
            for (int i = 0; i < size; i++) {
                ScaBin bin = new ScaBin();
                bin.readObject(dataInput);
                binList.pushBack(bin);
            }
        }
        return binList;
    }
}
