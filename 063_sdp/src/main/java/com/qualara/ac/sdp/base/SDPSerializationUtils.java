package com.qualara.ac.sdp.base;

import com.qualara.ac.acbase.tuple.Tuple3;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes and reads the smart data preparation results: single objects and lists (as ACSerializationUtils
 * does, each value behind a presence header), maps keyed by field index, matrices (their storage
 * type, shape and set cells).
 */
public final class SDPSerializationUtils {

    private SDPSerializationUtils() {
    }

    public static <T extends ACSerializable> void writeObject(Class<? extends ACSerializable> clazz, T obj,
            DataOutput dataOutput) throws IOException {
        ACSerializationUtils.writeObject(clazz, obj, dataOutput);
    }

    public static <T extends ACSerializable> T readObject(Class<T> clazz, DataInput dataInput) throws IOException {
        return ACSerializationUtils.readObject(clazz, dataInput);
    }

    public static <T extends ACSerializable> void writeObjectList(Class<T> clazz, List<T> objList,
            DataOutput dataOutput) throws IOException {
        ACSerializationUtils.writeObjectList(clazz, objList, dataOutput);
    }

    public static <T extends ACSerializable> ArrayList<T> readObjectArrayList(Class<T> clazz, DataInput dataInput)
            throws IOException {
        return ACSerializationUtils.readObjectArrayList(clazz, dataInput);
    }

    /**
     * A map from field index to object: presence header, size, then each key and value in
     * ascending key order.
     */
    public static <T extends ACSerializable> void writeMapObject(Class<T> clazz, Map<Integer, T> map,
            DataOutput dataOutput) throws IOException {
        ACSerializationUtils.writeObjectExistFlag("Map", map != null, dataOutput);
        if (map != null) {
            dataOutput.writeInt(map.size());
            for (Map.Entry<Integer, T> entry : new TreeMap<Integer, T>(map).entrySet()) {
                dataOutput.writeInt(entry.getKey());
                ACSerializationUtils.writeObject(clazz, entry.getValue(), dataOutput);
            }
        }
    }

    public static <T extends ACSerializable> HashMap<Integer, T> readHashMapObject(Class<T> clazz, DataInput dataInput)
            throws IOException {
        HashMap<Integer, T> map = null;
        if (ACSerializationUtils.readObjectExistFlag("Map", dataInput)) {
            int size = readSize(dataInput);
            map = new HashMap<Integer, T>();
            for (int i = 0; i < size; i++) {
                int key = dataInput.readInt();
                map.put(key, ACSerializationUtils.readObject(clazz, dataInput));
            }
        }
        return map;
    }

    /**
     * A symmetric matrix: presence header, storage type, dimension, number of set cells, then
     * each set cell's row, column and value.
     */
    public static <T extends ACSerializable> void writeSymMatrix(Class<T> clazz, SDPSymMatrix<T> matrix,
            DataOutput dataOutput) throws IOException {
        ACSerializationUtils.writeObjectExistFlag("SDPSymMatrix", matrix != null, dataOutput);
        if (matrix != null) {
            dataOutput.writeInt(matrix.getMatrixType().ordinal());
            dataOutput.writeInt(matrix.getDim());
            writeCells(clazz, matrix, dataOutput);
        }
    }

    public static <T extends ACSerializable> SDPSymMatrix<T> readSymMatrix(Class<T> clazz, DataInput dataInput)
            throws IOException {
        SDPSymMatrix<T> matrix = null;
        if (ACSerializationUtils.readObjectExistFlag("SDPSymMatrix", dataInput)) {
            matrix = SDPMatrixFactory.createSymMatrix(readMatrixType(dataInput));
            matrix.init(readSize(dataInput));
            readCells(clazz, matrix, dataInput);
        }
        return matrix;
    }

    /**
     * A rectangular matrix: presence header, storage type, rows, columns, number of set cells,
     * then each set cell's row, column and value.
     */
    public static <T extends ACSerializable> void writeRectMatrix(Class<T> clazz, SDPRectMatrix<T> matrix,
            DataOutput dataOutput) throws IOException {
        ACSerializationUtils.writeObjectExistFlag("SDPRectMatrix", matrix != null, dataOutput);
        if (matrix != null) {
            dataOutput.writeInt(matrix.getMatrixType().ordinal());
            dataOutput.writeInt(matrix.getNumRows());
            dataOutput.writeInt(matrix.getNumCols());
            writeCells(clazz, matrix, dataOutput);
        }
    }

    public static <T extends ACSerializable> SDPRectMatrix<T> readRectMatrix(Class<T> clazz, DataInput dataInput)
            throws IOException {
        SDPRectMatrix<T> matrix = null;
        if (ACSerializationUtils.readObjectExistFlag("SDPRectMatrix", dataInput)) {
            matrix = SDPMatrixFactory.createRectMatrix(readMatrixType(dataInput));
            int rows = readSize(dataInput);
            matrix.init(rows, readSize(dataInput));
            readCells(clazz, matrix, dataInput);
        }
        return matrix;
    }

    private static <T extends ACSerializable> void writeCells(Class<T> clazz, SDPMatrix<T> matrix, DataOutput dataOutput)
            throws IOException {
        List<int[]> set = new ArrayList<int[]>();
        List<T> values = new ArrayList<T>();
        for (Tuple3<Integer, Integer, T> cell : matrix) {
            if (cell.third != null) {
                set.add(new int[] { cell.first, cell.second });
                values.add(cell.third);
            }
        }
        dataOutput.writeInt(set.size());
        for (int k = 0; k < set.size(); k++) {
            dataOutput.writeInt(set.get(k)[0]);
            dataOutput.writeInt(set.get(k)[1]);
            ACSerializationUtils.writeObject(clazz, values.get(k), dataOutput);
        }
    }

    private static <T extends ACSerializable> void readCells(Class<T> clazz, SDPMatrix<T> matrix, DataInput dataInput)
            throws IOException {
        int cells = readSize(dataInput);
        for (int k = 0; k < cells; k++) {
            int i = dataInput.readInt();
            int j = dataInput.readInt();
            matrix.set(i, j, ACSerializationUtils.readObject(clazz, dataInput));
        }
    }

    private static MatrixType readMatrixType(DataInput dataInput) throws IOException {
        int type = dataInput.readInt();
        if (type < 0 || type >= MatrixType.values().length)
            throw new IOException("Invalid matrix type: " + type);
        return MatrixType.values()[type];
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

    private static int readSize(DataInput dataInput) throws IOException {
        int size = dataInput.readInt();
        if (size < 0)
            throw new IOException("Invalid size: " + size);
        return size;
    }
}
