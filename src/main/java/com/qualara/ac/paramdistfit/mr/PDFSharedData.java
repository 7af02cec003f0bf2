/*
 * Carries the settings and inputs that the fitting jobs pass to their mappers and reducers,
 * serialized as one record. readShared reads the leading flag to choose between this class and
 * PDFSharedDataBigData, then lets that instance read the whole record. writeObject writes the flag
 * first, then each field, and the subclass appends its own fields afterwards. Nullable fields are
 * guarded by presence booleans or a -1 count, so null survives a round trip.
 */
package com.qualara.ac.paramdistfit.mr;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acbase.tuple.IIPair;
import com.qualara.ac.aclifetime.dp.DPSharedData;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.paramdistfit.enums.DistributionType;
import com.qualara.datarecord.Record;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What the fitting jobs share with their mappers and reducers: the data preparation's results
 * (the groups and their indexes), the variable list, the job, the pairs of groups to compare by
 * distribution, and whether the job also collects data information.
 */
public class PDFSharedData implements ACSerializable {

    private DPSharedData dpSharedData = null;
    private VarList varList = null;
    /**
     * Defaults to ESTIMATION until it is set or read.
     */
    private MapReduceJob mrJobType = MapReduceJob.ESTIMATION;
    private Map<DistributionType, List<IIPair>> compareGroups = null;
    private boolean collectDataInfo = false;

    /**
     * Reads shared data written by either class; the flag written first tells which.
     */
    public static PDFSharedData readShared(Record record) {
        try {
            // The flag is read from one DataInput, and the object is then read from a second
            // DataInput made from the same record. readObject reads this flag again, so the stream
            // position matches what writeObject produced.
            boolean bigData = ACSerializationUtils.createDataInput(record).readBoolean();
            PDFSharedData shared = bigData ? new PDFSharedDataBigData() : new PDFSharedData();
            shared.readObject(ACSerializationUtils.createDataInput(record));
            return shared;
        } catch (IOException e) {
            // I/O failures while reading are rethrown as an ACException carrying the serialization
            // message.
            throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
        }
    }

    @Override
    public void writeObject(DataOutput out) throws IOException {
        // The class flag must come first because readShared reads it before it knows which class
        // to build.
        out.writeBoolean(this instanceof PDFSharedDataBigData);
        out.writeBoolean(dpSharedData != null);
        if (dpSharedData != null) {
            dpSharedData.writeObject(out);
        }
        out.writeBoolean(varList != null);
        if (varList != null) {
            varList.writeObject(out);
        }
        // The enum is written by ordinal and read back through values(), so reordering
        // MapReduceJob or DistributionType constants changes what stored data reads as.
        out.writeInt(mrJobType.ordinal());
        // -1 stands for a null map and 0 for an empty one. Each entry is written as the
        // distribution ordinal, the pair count, then first and second for each pair.
        out.writeInt(compareGroups == null ? -1 : compareGroups.size());
        if (compareGroups != null) {
            for (Map.Entry<DistributionType, List<IIPair>> entry : compareGroups.entrySet()) {
                out.writeInt(entry.getKey().ordinal());
                out.writeInt(entry.getValue().size());
                for (IIPair pair : entry.getValue()) {
                    out.writeInt(pair.first);
                    out.writeInt(pair.second);
                }
            }
        }
        out.writeBoolean(collectDataInfo);
    }

    @Override
    public Object readObject(DataInput in) throws IOException {
        // Skips the class flag, which has already served its purpose in readShared.
        in.readBoolean();
        dpSharedData = in.readBoolean() ? (DPSharedData) new DPSharedData().readObject(in) : null;
        if (in.readBoolean()) {
            varList = new VarList();
            varList.readObject(in);
        } else {
            varList = null;
        }
        mrJobType = MapReduceJob.values()[in.readInt()];
        int n = in.readInt();
        compareGroups = null;
        if (n >= 0) {
            // A LinkedHashMap keeps the entries in the order they were written.
            compareGroups = new LinkedHashMap<DistributionType, List<IIPair>>();
            for (int i = 0; i < n; i++) {
                DistributionType dist = DistributionType.values()[in.readInt()];
                int m = in.readInt();
                List<IIPair> pairs = new ArrayList<IIPair>(m);
                for (int j = 0; j < m; j++) {
                    // Java evaluates arguments left to right, so the first int read becomes first
                    // and the second becomes second, as they were written.
                    pairs.add(new IIPair(in.readInt(), in.readInt()));
                }
                compareGroups.put(dist, pairs);
            }
        }
        collectDataInfo = in.readBoolean();
        return this;
    }

    public DPSharedData getDPSharedData() {
        return dpSharedData;
    }

    public void setDPSharedData(DPSharedData dpSharedData) {
        this.dpSharedData = dpSharedData;
    }

    public VarList getVarList() {
        return varList;
    }

    public void setVarList(VarList varList) {
        this.varList = varList;
    }

    public MapReduceJob getMrJobType() {
        return mrJobType;
    }

    public void setMrJobType(MapReduceJob mrJobType) {
        this.mrJobType = mrJobType;
    }

    public Map<DistributionType, List<IIPair>> getCompareGroups() {
        return compareGroups;
    }

    public void setCompareGroups(Map<DistributionType, List<IIPair>> compareGroups) {
        this.compareGroups = compareGroups;
    }

    public boolean isCollectDataInfo() {
        return collectDataInfo;
    }

    public void setCollectDataInfo(boolean collectDataInfo) {
        this.collectDataInfo = collectDataInfo;
    }
}
