/*
 * Assigns each record to the nearest cell of a Kohonen map and reports that cell. score prepares
 * the record with preClusterScore and takes its center-field values. It passes them with a
 * per-cluster distance array to nearest, whose returned index picks the cell. It then fills each
 * field of the output record by that field's descriptor. The descriptors come from
 * getPossibleResultDescriptors, driven by the settings. A negative index makes every field null.
 */
package com.qualara.ac.acpmml.model.cluster;

import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acmetadata.score.ScoreResultType;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;

import java.util.ArrayList;
import java.util.List;

/**
 * A Kohonen map (PMML ClusteringModel whose clusters carry a KohonenMap cell): a record goes to
 * the cell whose center is nearest, and the outputs are the cell's coordinates X and Y (each
 * when asked for) and the cell label "X=x, Y=y".
 */
public class KohonenModel extends CenterBasedClusteringModel {

    public KohonenModel(ScoreModel parent) {
        super(parent);
        modelType = ClusteringModelType.Kohonen;
    }

    @Override
    public Record score(Record inputRecord, boolean isEncoded) {
        Record record = preClusterScore(inputRecord);
        double[] values = centerFieldValues(record, isEncoded);
        // The array has one slot per cluster so nearest can store each cluster's distance; the
        // affinity branch reads the chosen cluster's slot from it.
        double[] distances = new double[clusters.size()];
        int closest = nearest(values, distances);

        OutputRecord outputRecord = getOutputRecord();
        List<ScoreResultDescriptor> descriptors = outputRecord.getResultDescriptors();
        for (int i = 0; i < descriptors.size(); i++) {
            String tag = descriptors.get(i).getTag();
            DataVal value;
            // Both coordinate tags share this branch; the x flag selects getCoord1 for the X tag
            // and getCoord2 for the Y tag.
            if ("clustering-kohonen-x".equals(tag) || "clustering-kohonen-y".equals(tag)) {
                boolean x = "clustering-kohonen-x".equals(tag);
                value = closest < 0 ? IntVal.makeNull() : new IntVal(x ? clusters.get(closest).getCoord1()
                        : clusters.get(closest).getCoord2());
            } else if (descriptors.get(i).getResultType() == ScoreResultType.ClusterAffinity) {
                // An affinity result is the distance of the chosen cell, taken from the array that
                // nearest filled.
                value = closest < 0 ? RealVal.makeNull() : new RealVal(
                        distances[closest]);
            } else {
                // Every other descriptor, including the xy tag, gets the cell label, for example
                // coordinates 2 and 5 give "X=2, Y=5".
                value = closest < 0 ? StringVal.makeNull() : new StringVal("X=" + clusters.get(closest).getCoord1()
                        + ", Y=" + clusters.get(closest).getCoord2());
            }
            // Field i matches descriptor i, so the output layout follows the descriptor order.
            outputRecord.setField(i, value);
        }
        return outputRecord;
    }

    @Override
    protected List<ScoreResultDescriptor> getPossibleResultDescriptors() {
        List<ScoreResultDescriptor> result = new ArrayList<ScoreResultDescriptor>();
        if (settings.isOutputKohonenX() || settings.isOutputAll()) {
            ScoreResultDescriptor d = new ScoreResultDescriptor(ScoreResultType.ClusterId);
            d.setTag("clustering-kohonen-x");
            result.add(d);
        }
        if (settings.isOutputKohonenY() || settings.isOutputAll()) {
            ScoreResultDescriptor d = new ScoreResultDescriptor(ScoreResultType.ClusterId);
            d.setTag("clustering-kohonen-y");
            result.add(d);
        }
        // The isEmpty check means that when neither coordinate output is requested, the xy label
        // is still produced, so the output never ends up with no fields.
        if (settings.isOutputPrediction() || settings.isOutputAll() || result.isEmpty()) {
            ScoreResultDescriptor d = new ScoreResultDescriptor(ScoreResultType.ClusterId);
            d.setTag("clustering-kohonen-xy");
            result.add(d);
        }
        return result;
    }

    @Override
    public String getModelName() {
        // Falls back to "Kohonen" only when the superclass gives no name.
        return null != super.getModelName() ? super.getModelName() : "Kohonen";
    }

    @Override
    public String getSubType() {
        return "CLUSTER_KOHONEN";
    }
}
