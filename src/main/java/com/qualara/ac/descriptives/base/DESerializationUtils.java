package com.qualara.ac.descriptives.base;

import com.qualara.ac.acbase.Tuple3;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acbase.efbining.EFBinSerializationUtils;
import com.qualara.ac.acbase.efbining.ScaBinList;
import com.qualara.ac.acbase.efbining.ScaBinListFactory;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

/**
 * Writes and reads the descriptives results: single objects and lists (as ACSerializationUtils
 * does, each value behind a presence header), maps keyed by field index, matrices (their storage
 * type, shape and set cells) and bin lists. SDPSerializationUtils builds on it.
 */
public class DESerializationUtils {

    protected DESerializationUtils() {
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
    public static <T extends ACSerializable> void writeSymMatrix(Class<T> clazz, DESymMatrix<T> matrix,
            DataOutput dataOutput) throws IOException {
        ACSerializationUtils.writeObjectExistFlag("DESymMatrix", matrix != null, dataOutput);
        if (matrix != null) {
            dataOutput.writeInt(matrix.getMatrixType().ordinal());
            dataOutput.writeInt(matrix.getDim());
            writeCells(clazz, matrix, dataOutput);
        }
    }

    public static <T extends ACSerializable> DESymMatrix<T> readSymMatrix(Class<T> clazz, DataInput dataInput)
            throws IOException {
        return readSymMatrix(clazz, dataInput, type -> DEMatrixFactory.<T>createSymMatrix(type));
    }

    /**
     * A symmetric matrix as writeSymMatrix writes it, made empty by create for the storage type
     * written.
     */
    protected static <T extends ACSerializable, M extends DESymMatrix<T>> M readSymMatrix(Class<T> clazz,
            DataInput dataInput, Function<MatrixType, M> create) throws IOException {
        M matrix = null;
        if (ACSerializationUtils.readObjectExistFlag("DESymMatrix", dataInput)) {
            matrix = create.apply(readMatrixType(dataInput));
            matrix.init(readSize(dataInput));
            readCells(clazz, matrix, dataInput);
        }
        return matrix;
    }

    /**
     * A rectangular matrix: presence header, storage type, rows, columns, number of set cells,
     * then each set cell's row, column and value.
     */
    public static <T extends ACSerializable> void writeRectMatrix(Class<T> clazz, DERectMatrix<T> matrix,
            DataOutput dataOutput) throws IOException {
        ACSerializationUtils.writeObjectExistFlag("DERectMatrix", matrix != null, dataOutput);
        if (matrix != null) {
            dataOutput.writeInt(matrix.getMatrixType().ordinal());
            dataOutput.writeInt(matrix.getNumRows());
            dataOutput.writeInt(matrix.getNumCols());
            writeCells(clazz, matrix, dataOutput);
        }
    }

    public static <T extends ACSerializable> DERectMatrix<T> readRectMatrix(Class<T> clazz, DataInput dataInput)
            throws IOException {
        return readRectMatrix(clazz, dataInput, type -> DEMatrixFactory.<T>createRectMatrix(type));
    }

    /**
     * A rectangular matrix as writeRectMatrix writes it, made empty by create for the storage type
     * written.
     */
    protected static <T extends ACSerializable, M extends DERectMatrix<T>> M readRectMatrix(Class<T> clazz,
            DataInput dataInput, Function<MatrixType, M> create) throws IOException {
        M matrix = null;
        if (ACSerializationUtils.readObjectExistFlag("DERectMatrix", dataInput)) {
            matrix = create.apply(readMatrixType(dataInput));
            int rows = readSize(dataInput);
            matrix.init(rows, readSize(dataInput));
            readCells(clazz, matrix, dataInput);
        }
        return matrix;
    }

    private static <T extends ACSerializable> void writeCells(Class<T> clazz, DEMatrix<T> matrix, DataOutput dataOutput)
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

    private static <T extends ACSerializable> void readCells(Class<T> clazz, DEMatrix<T> matrix, DataInput dataInput)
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
     * A bin list as EFBinSerializationUtils writes it (with its exact flag).
     */
    public static void writeScaBinList(ScaBinList binList, DataOutput dataOutput) throws IOException {
        EFBinSerializationUtils.writeScaBinList(binList, dataOutput);
    }

    /**
     * The bin list made by the factory; null when none was written.
     */
    public static ScaBinList readScaBinList(DataInput dataInput, ScaBinListFactory factory) throws IOException {
        return EFBinSerializationUtils.readScaBinList(dataInput, factory);
    }

    protected static int readSize(DataInput dataInput) throws IOException {
        int size = dataInput.readInt();
        if (size < 0)
            throw new IOException("Invalid size: " + size);
        return size;
    }
}
