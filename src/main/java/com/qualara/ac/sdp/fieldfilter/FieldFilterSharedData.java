/*
 * Bundles what both the map and the reduce side of the field filter need, and moves it through a
 * binary stream. writeObject emits the metadata, the detection result and the kept-field indexes,
 * then a presence flag. When the sub-index map is set, the flag is followed by the map's size and
 * its key and index-list pairs. readObject consumes exactly that sequence, so the two methods must
 * change together. The presence flag is what lets a null map and an empty map come back as
 * different values.
 */
package com.qualara.ac.sdp.fieldfilter;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.sdp.datadetection.DataDetectionResult;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * What the field filter job needs on both sides: the metadata of the input, the data detection
 * result (list and map fields), the indexes of the fields to keep (ascending) and, for the list and
 * map fields among them, the indexes of the elements or sub-fields to keep.
 */
public class FieldFilterSharedData implements ACSerializable {

    private VarList varList;
    private DataDetectionResult dtResult;
    private List<Integer> allFieldIndexList;
    /**
     * Keyed by field index. Each value lists the element positions of a list field, or the
     * sub-field positions of a map field, to keep for that field.
     */
    private Map<Integer, List<Integer>> subIndexList;

    public FieldFilterSharedData() {
    }

    public FieldFilterSharedData(VarList varList, DataDetectionResult dtResult, List<Integer> allFieldIndexList,
            Map<Integer, List<Integer>> subIndexList) {
        this.varList = varList;
        this.dtResult = dtResult;
        this.allFieldIndexList = allFieldIndexList;
        this.subIndexList = subIndexList;
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        ACSerializationUtils.writeObject(VarList.class, varList, dataOutput);
        ACSerializationUtils.writeObject(DataDetectionResult.class, dtResult, dataOutput);
        ACSerializationUtils.writeIntList(allFieldIndexList, dataOutput);
        ACSerializationUtils.writeObjectExistFlag("SubIndex", subIndexList != null, dataOutput);
        if (subIndexList != null) {
            dataOutput.writeInt(subIndexList.size());
            // Copying into a TreeMap writes the keys in ascending order whatever map the caller
            // supplied, so equal contents always give the same bytes.
            for (Map.Entry<Integer, List<Integer>> e : new TreeMap<Integer, List<Integer>>(subIndexList).entrySet()) {
                dataOutput.writeInt(e.getKey());
                ACSerializationUtils.writeIntList(e.getValue(), dataOutput);
            }
        }
    }

    @Override
    public FieldFilterSharedData readObject(DataInput dataInput) throws IOException {
        varList = ACSerializationUtils.readObject(VarList.class, dataInput);
        dtResult = ACSerializationUtils.readObject(DataDetectionResult.class, dataInput);
        allFieldIndexList = ACSerializationUtils.readIntArrayList(dataInput);
        // Cleared first, so that an instance read a second time does not keep the map from an
        // earlier read when the flag is absent.
        subIndexList = null;
        if (ACSerializationUtils.readObjectExistFlag("SubIndex", dataInput)) {
            int size = dataInput.readInt();
            // A negative count can only come from corrupt input; failing here stops the loop from
            // quietly producing an empty map.
            if (size < 0)
                throw new IOException("Invalid size: " + size);
            subIndexList = new TreeMap<Integer, List<Integer>>();
            for (int i = 0; i < size; i++) {
                int key = dataInput.readInt();
                List<Integer> value = ACSerializationUtils.readIntArrayList(dataInput);
                // A null list is stored as an empty one, so the projection can loop over every
                // value without a null check. If a key repeats, the last list read wins.
                subIndexList.put(key, value == null ? new ArrayList<Integer>() : value);
            }
        }
        return this;
    }

    public VarList getVarList() {
        return varList;
    }

    public DataDetectionResult getDtResult() {
        return dtResult;
    }

    public List<Integer> getAllFieldIndexList() {
        return allFieldIndexList;
    }

    public Map<Integer, List<Integer>> getSubIndexList() {
        return subIndexList;
    }
}
