package com.qualara.ac.sdp.base;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.descriptives.base.DESerializationUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes and reads the smart data preparation results: what DESerializationUtils writes (objects,
 * lists, maps keyed by field index, matrices), with matrices read back as SDP matrices, plus lists
 * of lists and maps from a name to a list of names.
 */
public final class SDPSerializationUtils extends DESerializationUtils {

    private SDPSerializationUtils() {
    }

    public static <T extends ACSerializable> SDPSymMatrix<T> readSymMatrix(Class<T> clazz, DataInput dataInput)
            throws IOException {
        return readSymMatrix(clazz, dataInput, type -> SDPMatrixFactory.<T>createSymMatrix(type));
    }

    public static <T extends ACSerializable> SDPRectMatrix<T> readRectMatrix(Class<T> clazz, DataInput dataInput)
            throws IOException {
        return readRectMatrix(clazz, dataInput, type -> SDPMatrixFactory.<T>createRectMatrix(type));
    }

    /**
     * A list of lists: presence header, outer size, then each inner list as
     * ACSerializationUtils.writeObjectList writes it (null inner lists stay null).
     */
    public static <T extends ACSerializable> void writeNestArrayList(Class<T> clazz, List<List<T>> list,
            DataOutput dataOutput) throws IOException {
        ACSerializationUtils.writeObjectExistFlag("NestList", list != null, dataOutput);
        if (list != null) {
            dataOutput.writeInt(list.size());
            for (List<T> inner : list)
                ACSerializationUtils.writeObjectList(clazz, inner, dataOutput);
        }
    }

    public static <T extends ACSerializable> List<List<T>> readNestArrayList(Class<T> clazz, DataInput dataInput)
            throws IOException {
        List<List<T>> list = null;
        if (ACSerializationUtils.readObjectExistFlag("NestList", dataInput)) {
            int size = readSize(dataInput);
            list = new ArrayList<List<T>>(size);
            for (int i = 0; i < size; i++)
                list.add(ACSerializationUtils.readObjectArrayList(clazz, dataInput));
        }
        return list;
    }

    /**
     * A map from a name to a list of names (target to its inputs): presence header, size, then each
     * key and its list in key order.
     */
    public static void writeMapStringListObject(Map<String, List<String>> map, DataOutput dataOutput)
            throws IOException {
        ACSerializationUtils.writeObjectExistFlag("StringListMap", map != null, dataOutput);
        if (map != null) {
            dataOutput.writeInt(map.size());
            for (Map.Entry<String, List<String>> entry : new TreeMap<String, List<String>>(map).entrySet()) {
                ACSerializationUtils.writeString(entry.getKey(), dataOutput);
                ACSerializationUtils.writeStringList(entry.getValue(), dataOutput);
            }
        }
    }

    public static HashMap<String, List<String>> readHashMapStringListObject(DataInput dataInput) throws IOException {
        HashMap<String, List<String>> map = null;
        if (ACSerializationUtils.readObjectExistFlag("StringListMap", dataInput)) {
            int size = readSize(dataInput);
            map = new HashMap<String, List<String>>();
            for (int i = 0; i < size; i++) {
                String key = ACSerializationUtils.readString(dataInput);
                map.put(key, ACSerializationUtils.readStringArrayList(dataInput));
            }
        }
        return map;
    }
}
