/*
 * Provides static helpers that write values to a DataOutput and read them back from a DataInput in
 * a matching binary layout. Most values start with a UTF tag and a presence boolean. Collections
 * then add an int count and their elements. Each read method must be called in the same order, and
 * with the same tag, as its write counterpart. Readers of counted data check the count with
 * readSize and size their storage through initialCapacity and grownCapacity. The later methods
 * turn Records and OPAQUE DataVal bytes into DataInputs, ACSerializable objects or an XML
 * DataModel, and wrap failures in ACException.
 */
package com.qualara.ac.acbase.serialization;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.DateVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.ListVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.datarecord.TimeVal;
import com.qualara.datarecord.TimestampVal;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.statistics.CCBitSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Holds no state; the methods are static and each write/read pair shares only the byte layout.
 */
public class ACSerializationUtils {
    
    /**
     * Writes a tag equal to the simple name of clazz and a presence flag, then lets the object
     * write its own fields. A null obj writes only the tag and false. The reader must pass a class
     * with the same simple name, otherwise readObject sees a tag mismatch and returns null.
     */
    public static <T extends ACSerializable> void writeObject(Class<? extends ACSerializable> clazz, T obj,
            DataOutput dataOutput) throws IOException {
        writeObjectExistFlag(clazz.getSimpleName(), obj != null, dataOutput);
        if (obj != null) {
            obj.writeObject(dataOutput);
        }       
    }
    
    /**
     * Mirrors writeObject. The class needs an accessible no-argument constructor, because
     * clazz.newInstance creates the instance before its readObject fills it from the stream.
     * Instantiation failures become ACException with SERIALIZATION_ERROR. An absent flag or a tag
     * mismatch returns null.
     */
    public static <T extends ACSerializable> T readObject(Class<T> clazz, DataInput dataInput) throws IOException {
        T obj = null;
        if (readObjectExistFlag(clazz.getSimpleName(), dataInput)) {
            try {
                obj = clazz.newInstance();
            } catch (InstantiationException e) {
                throw new ACException(ACMessages.SERIALIZATION_ERROR, e);
            } catch (IllegalAccessException e) {
                throw new ACException(ACMessages.SERIALIZATION_ERROR, e);
            }
            obj.readObject(dataInput);
        }
        return obj;
    }
    
    /**
     * Layout is tag "List", presence flag, int count, then each element through writeObject. Each
     * element therefore carries its own class-name tag, and null elements survive the round trip.
     */
    public static <T extends ACSerializable> void writeObjectList(Class<T> clazz, 
            List<T> objList, DataOutput dataOutput) throws IOException {
        writeObjectExistFlag("List", objList != null, dataOutput);
        if (objList != null) {
            int size = objList.size();
            dataOutput.writeInt(size);
            for (int i = 0; i < size; ++i) {
                writeObject(clazz, objList.get(i), dataOutput);
            }
        }
    }
    
    /**
     * Reads the layout of writeObjectList into an ArrayList, with null elements coming back as
     * null entries; returns null when the list itself was written as null.
     */
    public static <T extends ACSerializable> ArrayList<T> readObjectArrayList(Class<T> clazz,
            DataInput dataInput) throws IOException {
        ArrayList<T> objList = null;
        if (readObjectExistFlag("List", dataInput)) {
            int size = readSize(dataInput);
            // Capacity is capped by initialCapacity, so a corrupt count does not allocate a huge
            // backing array before any element is read; the ArrayList grows on its own as elements
            // are added.
            objList = new ArrayList<T>(initialCapacity(size));
            for (int i = 0; i < size; ++i) {
                objList.add(readObject(clazz, dataInput));
            }
        }
        return objList;
    }

    /**
     * Same layout as readObjectArrayList; a LinkedList needs no preallocation, so the count only
     * bounds the loop.
     */
    public static <T extends ACSerializable> LinkedList<T> readObjectLinkedList(Class<T> clazz,
            DataInput dataInput) throws IOException {
        LinkedList<T> objList = null;
        if (readObjectExistFlag("List", dataInput)) {
            int size = readSize(dataInput);
            objList = new LinkedList<T>();
            for (int i = 0; i < size; ++i) {
                objList.add(readObject(clazz, dataInput));
            }
        }
        return objList;
    }

    /**
     * Tag "dList", flag, count, then eight bytes per element; elements must be non-null because
     * each is unboxed.
     */
    public static void writeDoubleList(List<Double> dList, DataOutput dataOutput) throws IOException {
        writeObjectExistFlag("dList", dList != null, dataOutput);
        if (dList != null) {
            dataOutput.writeInt(dList.size());
            for (Double d:dList) dataOutput.writeDouble(d.doubleValue());
        }
    }

    /**
     * Reads the layout of writeDoubleList; the count passes through readSize, so a negative value
     * ends in IOException rather than an empty list.
     */
    public static ArrayList<Double> readDoubleArrayList(DataInput dataInput) throws IOException {
        ArrayList<Double> dList = null;
        if (readObjectExistFlag("dList", dataInput)) {
            int size = readSize(dataInput);
            dList = new ArrayList<Double>(initialCapacity(size));
            for (int i = 0; i < size; ++i) {
                dList.add(dataInput.readDouble());
            }
        }
        return dList;
    }

    /**
     * LinkedList counterpart of readDoubleArrayList over the same "dList" layout.
     */
    public static LinkedList<Double> readDoubleLinkedList(DataInput dataInput) throws IOException {
        LinkedList<Double> dList = null;
        if (readObjectExistFlag("dList", dataInput)) {
            int size = readSize(dataInput);
            dList = new LinkedList<Double>();
            for (int i = 0; i < size; ++i) {
                dList.add(dataInput.readDouble());
            }
        }
        return dList;
    }

    /**
     * Tag "iList", flag, count and four bytes per element; elements are unboxed, so they must be
     * non-null.
     */
    public static void writeIntList(List<Integer> iList, DataOutput dataOutput) throws IOException {
        writeObjectExistFlag("iList", iList != null, dataOutput);
        if (iList != null) {
            dataOutput.writeInt(iList.size());
            for (Integer i:iList) dataOutput.writeInt(i.intValue());
        }
    }
    
    /**
     * Reads the layout of writeIntList into an ArrayList, one readInt per element.
     */
    public static ArrayList<Integer> readIntArrayList(DataInput dataInput) throws IOException {
        ArrayList<Integer> iList = null;
        if (readObjectExistFlag("iList", dataInput)) {
            int size = readSize(dataInput);
            iList = new ArrayList<Integer>(initialCapacity(size));
            for (int i = 0; i < size; ++i) {
                iList.add(dataInput.readInt());
            }
        }
        return iList;
    }

    /**
     * Tag "bList", flag, count and one byte per element written through auto-unboxing, so elements
     * must be non-null.
     */
    public static void writeBoolList(List<Boolean> bList, DataOutput dataOutput) throws IOException {
        writeObjectExistFlag("bList", bList != null, dataOutput);
        if (bList != null) {
            dataOutput.writeInt(bList.size());
            for (Boolean i:bList) dataOutput.writeBoolean(i);
        }
    }
    
    /**
     * Reads one boolean byte per element after the "bList" header.
     */
    public static ArrayList<Boolean> readBoolArrayList(DataInput dataInput) throws IOException {
        ArrayList<Boolean> bList = null;
        if (readObjectExistFlag("bList", dataInput)) {
            int size = readSize(dataInput);
            bList = new ArrayList<Boolean>(initialCapacity(size));
            for (int i = 0; i < size; ++i) {
                bList.add(dataInput.readBoolean());
            }
        }
        return bList;
    }

    /**
     * A null string writes only the "String" tag and false. writeUTF uses modified UTF-8 with a
     * two-byte length, so a string whose encoding exceeds 65535 bytes makes it throw
     * UTFDataFormatException.
     */
    public static void writeString(String str, DataOutput dataOutput) throws IOException {
        writeObjectExistFlag("String", str != null, dataOutput);
        if (str != null) {
            dataOutput.writeUTF(str);
        }
    }

    /**
     * Returns null both for a string written as null and for any tag other than "String".
     */
    public static String readString(DataInput dataInput) throws IOException {
        String str = null;
        if (readObjectExistFlag("String", dataInput)) {
            str = dataInput.readUTF();
        }
        return str;
    }

    /**
     * Elements go through writeString, each with its own tag and flag, so a null entry stays
     * distinct from the list being null.
     */
    public static void writeStringList(List<String> sList, DataOutput dataOutput) throws IOException {
        writeObjectExistFlag("sList", sList != null, dataOutput);
        if (sList != null) {
            dataOutput.writeInt(sList.size());
            for (String s:sList) {
                writeString(s, dataOutput);
            }
        }
    }
    
    /**
     * Reads the "sList" layout; each element is read with readString, so null entries come back as
     * null.
     */
    public static ArrayList<String> readStringArrayList(DataInput dataInput) throws IOException {
        ArrayList<String> sList = null;
        if (readObjectExistFlag("sList", dataInput)) {
            int size = readSize(dataInput);
            sList = new ArrayList<String>(initialCapacity(size));
            for (int i = 0; i < size; ++i) {
                sList.add(readString(dataInput));
            }
        }
        return sList;
    }

    /**
     * Reads the "sArr" layout written by writeStringArray. The array starts at most 1024 long and
     * is enlarged only when index i reaches its length, so memory grows with the elements actually
     * read. For a count of 3000 the length goes 1024, then 2048 at i = 1024, then 3000 at i =
     * 2048.
     */
    public static String[] readStringArray(DataInput dataInput) throws IOException {
        String[] result = null;
        if (readObjectExistFlag("sArr", dataInput)) {
            int size = readSize(dataInput);
            result = new String[initialCapacity(size)];
            for (int i = 0; i < size; ++i) {
                // For a count of 1024 or less this never fires and the array is exactly the count
                // long.
                if (i == result.length) {
                    result = Arrays.copyOf(result, grownCapacity(i, size));
                }
                result[i] = readString(dataInput);
            }
        }
        return result;
    }

    /**
     * Tag "sArr", flag, length, then each element through writeString, so null slots are
     * preserved.
     */
    public static void writeStringArray(String[] sArr, DataOutput dataOutput) throws IOException {
        writeObjectExistFlag("sArr", sArr != null, dataOutput);
        if (sArr != null) {
            dataOutput.writeInt(sArr.length);
            for (String s:sArr) writeString(s, dataOutput);
        }         
    }
    
    /**
     * Each element goes through writeObject with the simple name of clazz as its tag, so the
     * reader must use a class with the same simple name.
     */
    public static <T extends ACSerializable> void writeObjectArray(Class<? extends ACSerializable> clazz, T[] oArr,
            DataOutput dataOutput) throws IOException {
        writeObjectExistFlag("oArr", oArr != null, dataOutput);
        if (oArr != null) {
            dataOutput.writeInt(oArr.length);
            for (T obj : oArr) {
                writeObject(clazz, obj, dataOutput);
            }
        }
    }
    
    /**
     * Creates an array with component type clazz through reflection, which the unchecked cast
     * relies on. Growth follows the same capped-and-doubled scheme as readStringArray, and
     * Arrays.copyOf keeps the runtime component type.
     */
    @SuppressWarnings("unchecked")
    public static <T extends ACSerializable> T[] readObjectArray(Class<T> clazz, DataInput dataInput)
            throws IOException {
        T[] array = null;
        if (readObjectExistFlag("oArr", dataInput)) {
            int length = readSize(dataInput);
            array = (T[]) Array.newInstance(clazz, initialCapacity(length));
            for (int i = 0; i < length; ++i) {
                if (i == array.length) {
                    array = Arrays.copyOf(array, grownCapacity(i, length));
                }
                array[i] = readObject(clazz, dataInput);
            }
        }
        return array;
    }
    
    /**
     * Tag "iArr", flag, length, then four bytes per value.
     */
    public static void writeIntArray(int[] iArr, DataOutput dataOutput) throws IOException {
        writeObjectExistFlag("iArr", iArr != null, dataOutput);
        if (iArr != null) {
            dataOutput.writeInt(iArr.length);
            for (int value : iArr) {
                dataOutput.writeInt(value);
            }
        }
    }

    /**
     * Reads the "iArr" layout with capped-and-doubled growth. Because each growth step is clamped
     * to the count, the returned array's length equals the written length once the loop finishes;
     * for 1500 it goes 1024 then 1500.
     */
    public static int[] readIntArray(DataInput dataInput) throws IOException {
        int[] iArr = null;
        if (readObjectExistFlag("iArr", dataInput)) {
            int length = readSize(dataInput);
            iArr = new int[initialCapacity(length)];
            for (int i = 0; i < length; ++i) {
                if (i == iArr.length) {
                    iArr = Arrays.copyOf(iArr, grownCapacity(i, length));
                }
                iArr[i] = dataInput.readInt();
            }
        }
        return iArr;
    }  
    
    /**
     * Tag "lArr", flag, length, then eight bytes per value.
     */
    public static void writeLongArray(long[] lArr, DataOutput dataOutput) throws IOException {
        writeObjectExistFlag("lArr", lArr != null, dataOutput);
        if (lArr != null) {
            dataOutput.writeInt(lArr.length);
            for (long value : lArr) {
                dataOutput.writeLong(value);
            }
        }
    }

    /**
     * Mirrors readIntArray for longs under the "lArr" tag.
     */
    public static long[] readLongArray(DataInput dataInput) throws IOException {
        long[] lArr = null;
        if (readObjectExistFlag("lArr", dataInput)) {
            int length = readSize(dataInput);
            lArr = new long[initialCapacity(length)];
            for (int i = 0; i < length; ++i) {
                if (i == lArr.length) {
                    lArr = Arrays.copyOf(lArr, grownCapacity(i, length));
                }
                lArr[i] = dataInput.readLong();
            }
        }
        return lArr;
    }    
    
    /**
     * Tag "dArr", flag, length, then eight bytes per value; writeDenseSymMatrix reuses this for
     * the matrix storage.
     */
    public static void writeDoubleArray(double[] dArr, DataOutput dataOutput) throws IOException {
        writeObjectExistFlag("dArr", dArr != null, dataOutput);
        if (dArr != null) {
            dataOutput.writeInt(dArr.length);
            for (double value : dArr) {
                dataOutput.writeDouble(value);
            }
        }
    }
    
    /**
     * Mirrors readIntArray for doubles under the "dArr" tag.
     */
    public static double[] readDoubleArray(DataInput dataInput) throws IOException {
        double[] dArr = null;
        if (readObjectExistFlag("dArr", dataInput)) {
            int length = readSize(dataInput);
            dArr = new double[initialCapacity(length)];
            for (int i = 0; i < length; ++i) {
                if (i == dArr.length) {
                    dArr = Arrays.copyOf(dArr, grownCapacity(i, length));
                }
                dArr[i] = dataInput.readDouble();
            }
        }
        return dArr;
    }
    
    /**
     * Tagged values start with these two items: the symbol as modified UTF-8 with a two-byte
     * length prefix, then one boolean byte.
     */
    public static void writeObjectExistFlag(String objectSymbol, boolean isExist, DataOutput dataOutput) 
            throws IOException {
        dataOutput.writeUTF(objectSymbol);
        dataOutput.writeBoolean(isExist);
    }
    
    /**
     * Always consumes both the tag and the flag, then returns true only if the tag equals
     * objectSymbol and the flag is set. A mismatching tag is reported the same way as an absent
     * value, and any payload after it is left unread for the next call.
     */
    public static boolean readObjectExistFlag(String objectSymbol, DataInput dataInput) 
              throws IOException {
        String name = dataInput.readUTF();
        boolean isExist = dataInput.readBoolean();
        if (!name.equals(objectSymbol) || !isExist) return false;
        else return true;
    }

    /**
     * Negative counts are rejected with IOException, so callers never allocate or loop on them;
     * zero is allowed and yields an empty result.
     */
    private static int readSize(DataInput dataInput) throws IOException {
        int size = dataInput.readInt();
        if (size < 0) {
            throw new IOException("Invalid size: " + size);
        }
        return size;
    }

    /**
     * Caps preallocation at 1024 slots; counts from 0 through 1024 pass through unchanged.
     */
    private static int initialCapacity(int size) {
        return Math.min(size, 1024);
    }

    /**
     * Doubles the current capacity without passing size. The long arithmetic keeps 2 * capacity
     * from overflowing int, and the floor of 1 moves a zero capacity forward; capacity 1024 with
     * size 1500 gives 1500.
     */
    private static int grownCapacity(int capacity, int size) {
        return (int) Math.min((long) size, Math.max(1L, 2L * capacity));
    }
    
    /**
     * Writes tag "DataVal", flag, the type code as one byte, then the value's own payload.
     * readDataVal reads the type byte first to choose which class to instantiate.
     */
    public static void writeDataVal(DataVal obj, DataOutput dataOutput) throws IOException {
        writeObjectExistFlag("DataVal", obj != null, dataOutput);
        if (obj != null) {
            DataVal.DataType dt = obj.getDataType();
            dataOutput.writeByte(dt.toInt());
            obj.write(dataOutput);
        }
    }
    
    /**
     * The type byte selects the concrete class. Non-null types build an empty instance and keep
     * what its read returns, while each NULL_ type builds a null value without reading any
     * payload. A type not listed in the switch leaves the result null.
     */
    public static DataVal readDataVal(DataInput dataInput) throws IOException {
        DataVal data = null;
        if (readObjectExistFlag("DataVal", dataInput)) {
            byte fieldType = dataInput.readByte();
            DataVal.DataType dt = DataVal.DataType.fromInt(fieldType);
            switch (dt) {
            case INT:
                data = new IntVal().read(dataInput);
                break;
            case NULL_INT:
                data = IntVal.makeNull();
                break;
            case REAL:
                data = new RealVal().read(dataInput);
                break;
            case NULL_REAL:
                data = RealVal.makeNull();
                break;
            case STRING:
                data = new StringVal().read(dataInput);
                break;
            case NULL_STRING:
                data = StringVal.makeNull();
                break;
            case DATE:
                data = new DateVal().read(dataInput);
                break;
            case NULL_DATE:
                data = DateVal.makeNull();
                break;
            case TIME:
                data = new TimeVal().read(dataInput);
                break;
            case NULL_TIME:
                data = TimeVal.makeNull();
                break;
            case TIMESTAMP:
                data = new TimestampVal().read(dataInput);
                break;
            case NULL_TIMESTAMP:
                data = TimestampVal.makeNull();
                break;
            case OPAQUE:
                data = new OpaqueVal().read(dataInput);
                break;
            case NULL_OPAQUE:
                data = OpaqueVal.makeNull();
                break;
            case LIST:
                data = new ListVal().read(dataInput);
                break;
            case NULL_LIST:
                data = ListVal.makeNull();
                break;
            default:
                break;
            }
        }
        return data;
    }
    
    /**
     * Tag "DataValList", flag, count, then each element through writeDataVal with its own tag and
     * flag.
     */
    public static void writeDataValList(List<DataVal> dataValList, DataOutput dataOutput) throws IOException {
        writeObjectExistFlag("DataValList", dataValList != null, dataOutput);
        if (dataValList != null) {
            dataOutput.writeInt(dataValList.size());
            for(DataVal data:dataValList) {
                writeDataVal(data, dataOutput);
            }
        }
    }
    
    /**
     * Reads the "DataValList" layout; readRecord also uses it to rebuild record fields.
     */
    public static ArrayList<DataVal> readDataValArrayList(DataInput dataInput) throws IOException {
        ArrayList<DataVal> dataValList = null;
        if (readObjectExistFlag("DataValList", dataInput)) {
            int len = readSize(dataInput);
            dataValList = new ArrayList<DataVal>(initialCapacity(len));
            for(int i=0; i<len; ++i) {
                dataValList.add(readDataVal(dataInput));
            }
        }
        return dataValList;
    }

    /**
     * Entries are written in the map's iteration order as a tagged key string, then a four-byte
     * value. Null keys survive through writeString, but values must be non-null for unboxing.
     */
    public static void writeHashMapByString2Integer(HashMap<String, Integer> hashMap, DataOutput dataOutput) 
            throws IOException {
        writeObjectExistFlag("HashMapString2Integer", hashMap != null, dataOutput);
        if (hashMap != null) {
            dataOutput.writeInt(hashMap.size());
            for (Map.Entry<String, Integer> entry : hashMap.entrySet()) {
                writeString(entry.getKey(), dataOutput);
                dataOutput.writeInt(entry.getValue());
            }
        }
    }
    
    /**
     * Reads the layout of writeHashMapByString2Integer. If a key repeats in the stream, the later
     * value replaces the earlier one and the map ends up smaller than the count.
     */
    public static HashMap<String, Integer> readHashMapByString2Integer(DataInput dataInput) 
            throws IOException {
        HashMap<String, Integer> hashMap = null;
        if (readObjectExistFlag("HashMapString2Integer", dataInput)) {
            int len = readSize(dataInput);
            hashMap = new HashMap<String, Integer>(initialCapacity(len));
            for (int i = 0; i < len; ++i) {
                hashMap.put(readString(dataInput), dataInput.readInt());
            }
        }
        return hashMap;
    }

    // Serialize of HashMap<Double, Double>
    public static void writeHashMapByDouble2Double(HashMap<Double, Double> hashMap, DataOutput dataOutput)
            throws IOException {
        // Each entry is sixteen bytes, key then value; null keys or values cannot be unboxed.
        writeObjectExistFlag("HashMapDouble2Double", hashMap != null, dataOutput);
        if (hashMap != null) {
            dataOutput.writeInt(hashMap.size());
            for (Map.Entry<Double, Double> entry : hashMap.entrySet()) {
                dataOutput.writeDouble(entry.getKey());
                dataOutput.writeDouble(entry.getValue());
            }
        }
    }

    /**
     * Java evaluates the arguments of put left to right, so the first double read becomes the key
     * and the second the value, matching the writer's order.
     */
    public static HashMap<Double, Double> readHashMapByDouble2Double(DataInput dataInput)
            throws IOException {
        HashMap<Double, Double> hashMap = null;
        if (readObjectExistFlag("HashMapDouble2Double", dataInput)) {
            int len = readSize(dataInput);
            hashMap = new HashMap<Double, Double>(initialCapacity(len));
            for (int i = 0; i < len; ++i) {
                hashMap.put(dataInput.readDouble(), dataInput.readDouble());
            }
        }
        return hashMap;
    }

    // Serialize of HashMap<Integer, Integer>
    public static void writeHashMapByInteger2Integer(HashMap<Integer, Integer> hashMap, DataOutput dataOutput)
            throws IOException {
        // Each entry is eight bytes, key then value; nulls cannot be unboxed.
        writeObjectExistFlag("HashMapInteger2Integer", hashMap != null, dataOutput);
        if (hashMap != null) {
            dataOutput.writeInt(hashMap.size());
            for (Map.Entry<Integer, Integer> entry : hashMap.entrySet()) {
                dataOutput.writeInt(entry.getKey());
                dataOutput.writeInt(entry.getValue());
            }
        }
    }

    /**
     * Left-to-right argument evaluation makes the first int read the key, matching the writer;
     * repeated keys keep the last value.
     */
    public static HashMap<Integer, Integer> readHashMapByInteger2Integer(DataInput dataInput)
            throws IOException {
        HashMap<Integer, Integer> hashMap = null;
        if (readObjectExistFlag("HashMapInteger2Integer", dataInput)) {
            int len = readSize(dataInput);
            hashMap = new HashMap<Integer, Integer>(initialCapacity(len));
            for (int i = 0; i < len; ++i) {
                hashMap.put(dataInput.readInt(), dataInput.readInt());
            }
        }
        return hashMap;
    }

    /**
     * Each key is written as a full tagged DataVal, followed by the four-byte value.
     */
    public static void writeHashMapByDataVal2Integer(HashMap<DataVal, Integer> hashMap, DataOutput dataOutput)
            throws IOException {
        writeObjectExistFlag("HashMapDataVal2Integer", hashMap != null, dataOutput);
        if (hashMap != null) {
            dataOutput.writeInt(hashMap.size());
            for (Map.Entry<DataVal, Integer> entry : hashMap.entrySet()) {
                ACSerializationUtils.writeDataVal(entry.getKey(), dataOutput);
                dataOutput.writeInt(entry.getValue());
 
            }
        }
    }
    
    /**
     * Keys are rebuilt as new objects by readDataVal, so lookups in the result rely on DataVal
     * equality and hashing, not identity.
     */
    public static HashMap<DataVal, Integer> readHashMapByDataVal2Integer(DataInput dataInput) 
            throws IOException {
        HashMap<DataVal, Integer> hashMap = null;
        if (readObjectExistFlag("HashMapDataVal2Integer", dataInput)) {
            int len = readSize(dataInput);
            hashMap = new HashMap<DataVal, Integer>(initialCapacity(len));
            for (int i = 0; i < len; ++i) {
                hashMap.put(ACSerializationUtils.readDataVal(dataInput), dataInput.readInt());
            }
        }
        return hashMap;
    }
    
    /**
     * Writes the tag, the row count, then the backing array from getMatrix as a tagged double
     * array; the reader rebuilds from the row count and copies that array back.
     */
    public static void writeDenseSymMatrix(DenseSymMatrix matrix, DataOutput dataOutput) throws IOException {
        writeObjectExistFlag("DenseSymMatrix", matrix != null, dataOutput);
        if (matrix != null) {
            dataOutput.writeInt(matrix.getNRows());
            writeDoubleArray(matrix.getMatrix(), dataOutput);
        }
    }
    
    /**
     * Builds a matrix of the stored row count, then copies into its backing array exactly as many
     * doubles as that array holds. A stored array shorter than that is an IOException and extra
     * trailing values are ignored. A null stored array leaves the matrix as constructed.
     */
    public static DenseSymMatrix readDenseSymMatrix(DataInput dataInput) throws IOException {
        DenseSymMatrix result = null;
        if (readObjectExistFlag("DenseSymMatrix", dataInput)) {
            result = new DenseSymMatrix(readSize(dataInput));
            double[] dArr = readDoubleArray(dataInput);
            if (dArr != null) {
                if (dArr.length < result.getMatrix().length) {
                    throw new IOException("Invalid matrix data length: " + dArr.length);
                }
                System.arraycopy(dArr, 0, result.getMatrix(), 0, result.getMatrix().length);
            }
        }
        return result;        
    }

    /**
     * Writes the tag and size, then one boolean byte per position taken from isIn, so the stream
     * holds one byte per bit.
     */
    public static void writeCCBitSet(CCBitSet bitSet, DataOutput dataOutput) throws IOException {
        writeObjectExistFlag("CCBitSet", bitSet != null, dataOutput);
        if (bitSet != null) {
            dataOutput.writeInt(bitSet.size());
            for (int i=0; i<bitSet.size(); ++i) {
                dataOutput.writeBoolean(bitSet.isIn(i));
            }
        }
    }
    
    /**
     * Creates a set of the stored size, then sets each position in order from its boolean byte.
     */
    public static CCBitSet readCCBitSet(DataInput dataInput) throws IOException {
        CCBitSet result = null;
        if (readObjectExistFlag("CCBitSet", dataInput)) {
            result = new CCBitSet(readSize(dataInput));
            for (int i=0; i<result.size(); ++i) {
                result.set(i, dataInput.readBoolean());
            }
            return result;
        }
        return result; 
    }
    
    /**
     * Has no tag of its own. It reads the "DataValList" layout written by writeRecord and wraps
     * the list in an anonymous Record that reads through to it by index.
     */
    public static Record readRecord(DataInput dataInput) throws IOException {
        final ArrayList<DataVal> dataValList = readDataValArrayList(dataInput);
        return new Record() {
            @Override
            public DataVal getField(int index) {
                return dataValList.get(index);
            }

            @Override
            public int getNumFields() {
                return dataValList.size();
            }  
        };
    }
    
    /**
     * Copies the fields into a list in index order and writes them with writeDataValList, so a
     * record appears in the stream as a tagged DataVal list.
     */
    public static void writeRecord(Record record, DataOutput dataOutput) throws IOException {
        int size = record.getNumFields();
        ArrayList<DataVal> dataValList = new ArrayList<DataVal>(size);
        for(int i=0; i<size; ++i) {
            dataValList.add(record.getField(i));
        }
        writeDataValList(dataValList, dataOutput);
    }
    
    /**
     * Tag "RecordList", flag, count, then each record through readRecord.
     */
    public static ArrayList<Record> readRecordList(DataInput dataInput) throws IOException {
        ArrayList<Record> recordList = null;
        if (readObjectExistFlag("RecordList", dataInput)) {
            int len = readSize(dataInput);
            recordList = new ArrayList<Record>(initialCapacity(len));
            for(int i=0; i<len; ++i) {
                recordList.add(readRecord(dataInput));
            }
        } 
        return recordList;
    }
    
    /**
     * Writes the layout read by readRecordList; records must be non-null because writeRecord calls
     * getNumFields on them directly.
     */
    public static void writeRecordList(List<Record> records, DataOutput dataOutput) throws IOException {
        writeObjectExistFlag("RecordList", records != null, dataOutput);
        if(records != null) {
            dataOutput.writeInt(records.size());
            for (Record record : records) {
                writeRecord(record, dataOutput);
            }
        }
    }

    /**
     * read Object from byte data.
     * @param clazz
     * @return information read from byte data.
     */
    public static <T extends ACSerializable> T readObjectDirect(Class<T> clazz, DataInput dataInput) {
        // Reads no tag or flag: a new instance from the no-argument constructor reads its fields
        // straight from the stream. Checked failures, IOException included, are rethrown as
        // ACException, which this method can throw without declaring.
        T result = null;
        try {
            result = clazz.newInstance();
            result.readObject(dataInput);
            return result;
        }catch (IllegalAccessException e) {
            throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
        }catch (InstantiationException e) {
            throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
        }catch (IOException e) {
            throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
        }        
    }

    /**
     * Only OPAQUE fields contribute bytes, in field index order, and other field types are
     * skipped. Their buffers' arrays are handed to BlockArrayInputStream in that order and read by
     * readObjectDirect with no leading tag.
     */
    public static <T extends ACSerializable> T readObject(Class<T> clazz, Record record) {
        T result = null;
        int numFields = record.getNumFields();
        // The opaque fields are read as one continuous stream of blocks
        ArrayList<byte[]> buffers = new ArrayList<byte[]>(numFields);
        for (int i = 0; i < numFields; ++i) {
            DataVal dataVal = record.getField(i);
            if (dataVal.getDataType() == DataVal.DataType.OPAQUE) {
                ByteBuffer byteBuff = ((OpaqueVal) dataVal).getVal();
                // array() gives the buffer's whole backing array, regardless of its position and
                // limit.
                buffers.add(byteBuff.array());
            }
        }
        result = readObjectDirect(clazz, new DataInputStream(new BlockArrayInputStream(buffers)));
        return result;
    }
    
    /**
     * Returns null for a non-OPAQUE value; otherwise reads the object directly from its bytes,
     * raising failures as ACException.
     */
    public static <T extends ACSerializable> T readObject(Class<T> clazz, DataVal dataVal) {
        T result = null;
        DataInput dataInput = createDataInput(dataVal);
        if (dataInput != null) {
            result = readObjectDirect(clazz, dataInput);
        }
        return result;
    }
    
    /**
     * Get a DataInput over the bytes of an OPAQUE DataVal
     * @param dataVal
     * @return the DataInput, or null if the DataVal is not OPAQUE
     */
    public static DataInput createDataInput(DataVal dataVal) {
        DataInput result = null;
        if (dataVal.getDataType() == DataVal.DataType.OPAQUE) {
            ByteBuffer byteBuff = ((OpaqueVal) dataVal).getVal();
            // The stream covers the full backing array of the buffer.
            result = new DataInputStream(new ByteArrayInputStream(byteBuff.array()));
        } 
        return result;
    }

    /**
     * Get the first field in Record, and get data into a DataInput
     * @param record
     * @return the DataInput, or null if there is none
     */
    public static DataInput createDataInput(Record record) {
        // Only field 0 is used; an empty record gives null, as does a first field that is not
        // OPAQUE.
        DataInput result = null;
        int fields = record.getNumFields();
        if (fields > 0) {
            result = createDataInput(record.getField(0));
        }
        return result;            
    }
    
    /**
     * Serializes the object into an in-memory buffer and returns a stream over a copy of those
     * bytes, so later changes to the object do not affect what is read; IOException becomes
     * ACException.
     */
    public static DataInput createDataInput(ACSerializable object) {
        DataInput result = null;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        DataOutput dataOutput = new DataOutputStream(outputStream);
        try {
            object.writeObject(dataOutput);
            result = new DataInputStream(new ByteArrayInputStream(outputStream.toByteArray()));
            return result;
        } catch (IOException e) {
            throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
        }
    }
    
    /**
     * Parses field 0 of the record as UTF-8 XML into a new DataModel; returns null if the record
     * is empty or that field is not OPAQUE.
     */
    public static DataModel readDataModel(Record record) {
        DataModel result = null;
        int fields = record.getNumFields();
        if (fields > 0) {
            DataVal dataVal = record.getField(0);
            if (dataVal.getDataType() == DataVal.DataType.OPAQUE) {
                ByteBuffer byteBuff = ((OpaqueVal) dataVal).getVal();
                XMLInputFactory factory = XMLInputFactory.newInstance();
                // Turning off external entity support stops the parser from resolving external
                // entities referenced by the stored XML.
                factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
                XMLStreamReader xmlReader = null;
                try {
                    xmlReader = factory.createXMLStreamReader(new ByteArrayInputStream(byteBuff.array()),"UTF-8");
                    result = new DataModel();
                    result.read(xmlReader);
                } catch (Exception e) {
                    result = null;
                    throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
                } finally {
                    // The reader is closed on success and failure alike. A close failure is also
                    // wrapped, and if it happens while another ACException is propagating, it
                    // replaces that one.
                    if (xmlReader != null) {
                        try {
                            xmlReader.close();
                        } catch (XMLStreamException e) {
                            result = null;
                            throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
                        }
                    }
                }
            } 
        }
        return result;
    }
    
}
