/*
 * Wraps an ordered list of key strings built from record field values, so the list can be
 * compared, hashed and serialized as a map key. getGeoKeys reads the chosen fields of a Record and
 * passes them to setDataVals, which turns each value into a string according to its type.
 * Ordering, equality and hashing look only at those strings; the time value and the original
 * DataVals take no part. Serialization writes only the strings, as a count followed by UTF
 * entries.
 */
package com.qualara.ac.stemdp.stemdp.base;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.DataVal.DataType;
import com.qualara.datarecord.Record;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * @ClassName: GeoKeys
 * @Description: Class Comparable helper class
 */
public class GeoKeys implements Comparable<GeoKeys>, ACSerializable {

    private static final long serialVersionUID = 8563249914380731982L;
    @Override
    public String copyright() {
        return "Copyright Sample Vendor 2011";
    }
    private static final Logger logger = Logger.getLogger(GeoKeys.class);
    /**
     * The list constructor stores the caller's list itself, so later changes to that list show up
     * here.
     */
    private List<String> keys;
    private List<DataVal> dataVals;
    private double time;
    public GeoKeys() {
        keys = new ArrayList<String>();
    }

    public GeoKeys(final List<String> keys) {
        this.keys = keys;
    }

    public List<String> getKeys() {
        return keys;
    }

    /**
     * @Title: setDataVals
     * @Description: Supported Geo types are Numeric, String, Date and Time
     * @param dataVals
     * @return void
     */
    public void setDataVals(List<DataVal> dataVals) {
        this.dataVals = dataVals;
        // Replaces the keys wholesale, with one string per DataVal in list order.
        keys = new ArrayList<String>();

        DataType dataType;
        for (DataVal obj : dataVals) {
            dataType = obj.getDataType();
            if (dataType.equals(DataType.STRING)) {
                keys.add((String) obj.getUnderlyingValue());
            } else if (dataType.equals(DataType.INT)) {
                Long longVal = (Long) obj.getUnderlyingValue();
                keys.add(String.valueOf(longVal));
            } else if (dataType.equals(DataType.REAL)
                    ||
                    dataType.equals(DataType.DATE)
                    ||
                    dataType.equals(DataType.TIME)
                    ||
                    dataType.equals(DataType.TIMESTAMP)) {
                Double doubleVal = (Double) obj.getUnderlyingValue();
                keys.add(String.valueOf(doubleVal));
            } else {
                // Any other data type is logged and then stops the build with an internal-error
                // exception.
                logger.error("Illegal GEO key type: " + dataType);
                throw new ACException(ACMessages.INTERNAL_ERROR);
            }
        }
    }

    /**
     * Uses none of this instance's state. Returns null when any listed field is null or the id
     * list is empty; otherwise it returns a new GeoKeys whose keys are in id order.
     */
    public GeoKeys getGeoKeys(Record record, List<Integer> geoKeysId) {
        List<DataVal> dataVal = new ArrayList<DataVal>();
        for (int idx : geoKeysId) {
            DataVal dt = record.getField(idx);
            if (!dt.isNull()) {
                dataVal.add(dt);
            } else {
                return null;
            }
        }
        GeoKeys ret = new GeoKeys();
        if (dataVal.isEmpty() || dataVal.size() == 0) {
            return null;
        } else {
            ret.setDataVals(dataVal);
        }
        return ret;
    }

    public List<DataVal> getDataVals() {
        // Returns null both before setDataVals has been called and for an empty list.
        if (dataVals != null && !dataVals.isEmpty()) {
            return dataVals;
        }
        return null;
    }

    public double getTime() {
        return time;
    }

    public void setTime(double time) {
        this.time = time;
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        // A null key list is written as count 0, which readObject reads back as no keys.
        if (keys == null) {
            dataOutput.writeInt(0);
            return;
        }
        dataOutput.writeInt(keys.size());
        for (int i = 0; i < keys.size(); i++) {
            dataOutput.writeUTF(keys.get(i));
        }
    }

    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        int num = dataInput.readInt();
        // Appends to any keys already held, while time and dataVals keep their current values.
        if (num > 0) {
            if (keys == null) {
                keys = new ArrayList<String>();
            }
            for (int i = 0; i < num; i++) {
                keys.add(dataInput.readUTF());
            }
        }
        return this;
    }

    @Override
    public int compareTo(GeoKeys geoKeys) {
        // Order: a null argument gives -1. Empty key lists are equal to each other and sort after
        // non-empty ones. Otherwise fewer keys sort first, e.g. ["a"]
        // before ["a","b"]. Equal lengths compare string by string, so ["a","b"] sorts before
        // ["a","c"].
        if (geoKeys == null || geoKeys.keys == null || geoKeys.keys.size() == 0) {
            return (geoKeys != null && (this.keys == null || this.keys.size() == 0)) ? 0 : -1;
        }
        if (geoKeys == this) {
            return 0;
        }
        if (this.keys == null || this.keys.size() == 0) {
            return 1;
        }
        // Returns the raw size difference, e.g. 2 keys against 3 gives -1.
        int sub = this.keys.size() - geoKeys.keys.size();
        if (sub != 0) {
            return sub;
        }
        int cmp = 0;
        for (int i = 0; i < this.keys.size(); i++) {
            // Uses plain String order, so numeric keys compare as text: "10" sorts before "9".
            cmp = this.keys.get(i).compareTo(geoKeys.keys.get(i));
            if (cmp != 0) {
                return cmp;
            }
        }
        return cmp;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        // Equality means compareTo returns 0, so instances with the same key strings are equal
        // even when their time differs.
        return (this.compareTo((GeoKeys) o) == 0);
    }

    @Override
    public int hashCode() {
        // Concatenating the keys gives equal key lists equal hashes. ["ab"] and ["a","b"] also
        // share a hash, but they still compare unequal.
        StringBuilder builder = new StringBuilder();
        for (String key : keys) {
            builder.append(key);
        }
        return builder.toString().hashCode();
    }

    @Override
    public String toString() {
        String ret = "Time:" + time + " | Keys: ";
        for (String key : keys) {
            ret += key;
        }
        return ret;
    }

}
