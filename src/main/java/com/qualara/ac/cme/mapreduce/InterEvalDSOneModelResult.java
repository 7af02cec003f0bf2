/*
 * Accumulates per-cluster evaluation results for one model, keyed by the cluster index read from
 * each record's score column. The reducer calls update for each record. The first time a cluster
 * index is seen, update creates an InterEvalDSOneClusterResult for it, then passes the record to
 * that cluster's result. Partial results from other reducers are combined by merge, and
 * secondMerge and doReducePostOp are forwarded to every cluster result. The shared reducer data is
 * transient and is set only by the three-argument constructor, so update needs an instance built
 * that way.
 */
package com.qualara.ac.cme.mapreduce;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmapreduce.Mergeable;
import com.qualara.ac.cme.settings.OneModelFieldIndex;
import com.qualara.ac.cme.settings.Settings;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class InterEvalDSOneModelResult implements ACSerializable,
        Mergeable<InterEvalDSOneModelResult> {
    private static final long serialVersionUID = -7791216646070221914L;
    private static final Logger log = Logger
            .getLogger(InterEvalDSOneModelResult.class);
    private int modelID = 0;
    /**
     * Cluster index to its accumulated result; it starts empty in the three-argument constructor
     * and is rebuilt from scratch by readObject.
     */
    private Map<Integer, InterEvalDSOneClusterResult> resOneModel;
    private transient CMEReducerSharedData redSharedData;
    /**
     * Passed to each cluster result created in update.
     */
    private Settings settings;

    /**
     * Used before readObject, which fills in modelID and resOneModel only; settings and the shared
     * data stay null.
     */
    public InterEvalDSOneModelResult() {
    }

    public InterEvalDSOneModelResult(int modelID, CMEReducerSharedData shareData,
            Settings settings) {
        this.settings = settings;
        this.modelID = modelID;
        redSharedData = shareData;
        resOneModel = new HashMap<>();
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        dataOutput.writeInt(modelID);
        // The entry count is written before the entries so readObject knows how many key/result
        // pairs follow.
        dataOutput.writeInt(resOneModel.size());
        for (Map.Entry<Integer, InterEvalDSOneClusterResult> ent : resOneModel
                .entrySet()) {
            dataOutput.writeInt(ent.getKey());
            ACSerializationUtils.writeObject(InterEvalDSOneClusterResult.class,
                    ent.getValue(), dataOutput);
        }
    }

    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        modelID = dataInput.readInt();
        // Any existing map is replaced, not added to.
        resOneModel = new HashMap<Integer, InterEvalDSOneClusterResult>();
        int size = dataInput.readInt();
        for (int i = 0; i < size; i++) {
            int key = dataInput.readInt();
            InterEvalDSOneClusterResult value = ACSerializationUtils.readObject(
                    InterEvalDSOneClusterResult.class, dataInput);
            resOneModel.put(key, value);
        }
        return this;
    }

    @Override
    public void merge(InterEvalDSOneModelResult result) {
        if (log.isDebugEnabled()) {
            log.debug("merge ");
        }
        // A mismatch is only logged; the clusters are still combined below.
        if (modelID != result.getModelID()) {
            log.error("Merged two model result have different modelID:"
                    + modelID + "," + result.getModelID());
        }
        for (Map.Entry<Integer, InterEvalDSOneClusterResult> ent : result
                .getResOneModel().entrySet()) {

            // A cluster present only in the other result is stored as the same object, so later
            // merges into this map also change the object the other result holds.
            if (resOneModel.get(ent.getKey()) == null) {
                resOneModel.put(ent.getKey(), ent.getValue());
            } else {
                InterEvalDSOneClusterResult oneClusterResult = resOneModel
                        .get(ent.getKey());
                oneClusterResult.merge(ent.getValue());
            }
        }
    }

    @Override
    public int getNMerged() {
        return 0;
    }

    public Map<Integer, InterEvalDSOneClusterResult> getResOneModel() {
        return resOneModel;
    }

    public int getModelID() {
        return modelID;
    }

    public void update(double[] record, int scoreIndex) {
        // The score column holds the cluster index as a double and the cast truncates, so 2.0
        // selects cluster 2. A negative value such as -1 marks a record with no score for this
        // model.
        int cluInd = (int) record[scoreIndex];
        if (cluInd < 0) {
            // means that this case does not have score for this modelID
            log.error("This case have no score result, ignore");
            return;
        }

        InterEvalDSOneClusterResult cluResult = resOneModel.get(cluInd);
        if (cluResult == null) {
            // The new cluster result gets this model's field indexes, looked up by modelID in the
            // shared data.
            cluResult = new InterEvalDSOneClusterResult(cluInd,
                    redSharedData.getModelFields().get(modelID), settings);
            resOneModel.put(cluInd, cluResult);
        }
        cluResult.update(record);
    }

    // collection all result together
    public void secondMerge() {
        if (log.isDebugEnabled()) {
            log.debug("secondMerge");
        }
        // Each cluster result finishes its own second merge; the model result holds no totals of
        // its own.
        for (Map.Entry<Integer, InterEvalDSOneClusterResult> ent : resOneModel
                .entrySet()) {
            ent.getValue().secondMerge();
        }
    }

    public void doReducePostOp() {
        // Returns without work when no map exists, as on an instance built by the no-argument
        // constructor and never read.
        if (null == resOneModel || null == resOneModel.entrySet()) {
            return;
        }
        for (Map.Entry<Integer, InterEvalDSOneClusterResult> clusterEntry : resOneModel
                .entrySet()) {
            InterEvalDSOneClusterResult oneClusterResult = clusterEntry
                    .getValue();
            if (null != oneClusterResult) {
                oneClusterResult.doReducePostOp();
            }
        }
    }
}
