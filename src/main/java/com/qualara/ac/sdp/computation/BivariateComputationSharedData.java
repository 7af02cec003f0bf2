/*
 * Holds the variable-pair indexes, variable metadata and data detection result needed for
 * bivariate statistics, and writes them to or rebuilds them from a binary stream. writeObject
 * emits the pair list behind a presence flag, then the var list, then the detection result, and
 * readObject consumes them in that same order, so the two methods must change together. The
 * getters expose the stored references directly.
 */
package com.qualara.ac.sdp.computation;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.sdp.datadetection.DataDetectionResult;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * It contains the required shared data for the bivariate statistics job
 */
public class BivariateComputationSharedData implements ACSerializable {

    private static final long serialVersionUID = 6557845325004673546L;

    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }

    /**
     * Each tuple pairs two integer indexes, written as two ints per pair.
     */
    private List<Tuple2<Integer, Integer>> bivPairIndexList = null;
    private VarList varList = null;
    private DataDetectionResult ddResult = null;

    /**
     * @param bivPairIndexList
     *            pair indexes needed to compute bivariate statistics
     * @param varList
     *            variable metadata information
     * @param ddResult
     *            data detection result
     */
    public BivariateComputationSharedData(List<Tuple2<Integer, Integer>> bivPairIndexList, VarList varList,
            DataDetectionResult ddResult) {
        this.bivPairIndexList = bivPairIndexList;
        this.varList = varList;
        this.ddResult = ddResult;
    }

    /**
     * Leaves every field null so readObject can fill the instance.
     */
    public BivariateComputationSharedData() {
        this(null, null, null);
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        // write the pair index list
        ACSerializationUtils.writeObjectExistFlag("T", bivPairIndexList != null, dataOutput);
        // A null list writes only the absent flag; an empty list writes size 0 and reads back as
        // an empty list, not null. For example, [(0,3)] writes the flag, then 1, 0, 3.
        if (bivPairIndexList != null) {
            dataOutput.writeInt(bivPairIndexList.size());
            for (Tuple2<Integer, Integer> pair : bivPairIndexList) {
                dataOutput.writeInt(pair.first);
                dataOutput.writeInt(pair.second);
            }
        }
        // write the var list
        ACSerializationUtils.writeObject(VarList.class, varList, dataOutput);
        // write the data detection result
        ACSerializationUtils.writeObject(DataDetectionResult.class, ddResult, dataOutput);
    }

    /**
     * Returns this instance with its fields replaced from the stream.
     */
    @Override
    public BivariateComputationSharedData readObject(DataInput dataInput) throws IOException {
        // With a null input, no field changes and the instance is returned as it was.
        if (dataInput != null) {
            // read the pair index list
            if (ACSerializationUtils.readObjectExistFlag("T", dataInput)) {
                int size = dataInput.readInt();
                bivPairIndexList = new ArrayList<Tuple2<Integer, Integer>>(size);
                for (int i = 0; i < size; i++) {
                    int first = dataInput.readInt();
                    int second = dataInput.readInt();
                    bivPairIndexList.add(new Tuple2<Integer, Integer>(first, second));
                }
            } else {
                // Clears any earlier list so a reused instance mirrors the absent flag.
                bivPairIndexList = null;
            }
            // read the var list
            varList = ACSerializationUtils.readObject(VarList.class, dataInput);
            // read the data detection result
            ddResult = ACSerializationUtils.readObject(DataDetectionResult.class, dataInput);
        }
        return this;
    }

    public List<Tuple2<Integer, Integer>> getBivPairIndexList() {
        return bivPairIndexList;
    }

    public VarList getVarList() {
        return varList;
    }

    public DataDetectionResult getDdResult() {
        return ddResult;
    }
}
