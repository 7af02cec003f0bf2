/*
 * Scores a record against the k-means clusters. The record is first prepared, its center-field
 * values are read in center order, and the distance to every cluster is computed, keeping the
 * nearest. Each output descriptor is then filled from that result. getPossibleResultDescriptors
 * decides which outputs exist: the cluster id always, plus a distance output when the settings ask
 * for distance or all outputs.
 */
package com.qualara.ac.acpmml.model.cluster;

import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acmetadata.score.ScoreResultType;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;

import java.util.ArrayList;
import java.util.List;

/**
 * A k-means model: a record belongs to the cluster whose center is nearest. The outputs are the
 * cluster label and, when asked for (isDistance), the distance to that center; a record with no
 * value in any center field gets null outputs.
 */
public class KMeansModel extends CenterBasedClusteringModel {

    public KMeansModel(ScoreModel parent) {
        super(parent);
        modelType = ClusteringModelType.KMeans;
    }

    @Override
    public Record score(Record inputRecord, boolean isEncoded) {
        // The record must be prepared here, with its missing values and derived fields, before the
        // center-field values are read from it.
        Record record = preClusterScore(inputRecord);
        double[] values = centerFieldValues(record, isEncoded);
        double[] distances = new double[clusters.size()];
        // Fills the distance to every cluster and returns -1 only when every center field of the
        // record is missing; on a tie the earlier cluster wins.
        int closest = nearest(values, distances);

        OutputRecord outputRecord = getOutputRecord();
        List<ScoreResultDescriptor> descriptors = outputRecord.getResultDescriptors();
        for (int i = 0; i < descriptors.size(); i++) {
            ScoreResultDescriptor descriptor = descriptors.get(i);
            DataVal value;
            // With no cluster, each output gets a null of its own type: a string for the cluster
            // id, a real for anything else.
            if (closest < 0) {
                value = descriptor.getResultType() == ScoreResultType.ClusterId ? StringVal.makeNull()
                        : RealVal.makeNull();
            } else if (descriptor.getResultType() == ScoreResultType.ClusterId) {
                value = new StringVal(clusterLabels[closest]);
            } else {
                // Every descriptor that is not the cluster id receives the distance to the chosen
                // center.
                value = new RealVal(distances[closest]);
            }
            outputRecord.setField(i, value);
        }
        return outputRecord;
    }

    @Override
    protected List<ScoreResultDescriptor> getPossibleResultDescriptors() {
        List<ScoreResultDescriptor> result = super.getPossibleResultDescriptors();
        // The default outputs are built only when the parent supplies none.
        if (result == null) {
            result = new ArrayList<ScoreResultDescriptor>();
            result.add(new ScoreResultDescriptor(ScoreResultType.ClusterId));
            if (settings.isOutputDistance() || settings.isOutputAll()) {
                result.add(new ScoreResultDescriptor(ScoreResultType.ClusterAffinity));
            }
        }
        return result;
    }

    @Override
    public String getModelName() {
        return null != super.getModelName() ? super.getModelName() : "KMeans";
    }

    @Override
    public String getSubType() {
        return "CLUSTER_KMEANS";
    }
}
