package com.qualara.ac.acpmml.model.cluster;

import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.record.EncodedRecord;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

/**
 * Base of the center-based clustering models (PMML ClusteringModel modelClass="centerBased"):
 * a record belongs to the cluster whose center is nearest by the comparison measure.
 * <p>
 * A missing field value is left out of the distance, which is then scaled by the share of the
 * missing value weights of the fields that have a value (PMML adjustment); a record with no value
 * at all gets no cluster.
 */
public abstract class CenterBasedClusteringModel extends ClusteringModel {

    /** Per center field: its compare function, weight and similarity scale. */
    private String[] functions;
    private double[] weights;
    private double[] scales;

    public CenterBasedClusteringModel(ScoreModel parent) {
        super(parent);
    }

    @Override
    public boolean finishSetup() {
        if (!super.finishSetup()) {
            return false;
        }
        int n = predictorList.size();
        functions = new String[n];
        weights = new double[n];
        scales = new double[n];
        for (int j = 0; j < n; j++) {
            Variable var = predictorList.get(j);
            ClusteringField field = getClusteringField(var.getName());
            String function = field != null ? field.getCompareFunction() : null;
            if (function == null) {
                // A categorical field is compared by equality of its category.
                function = var.isContinuous() ? compareFunction : "delta";
            }
            functions[j] = function;
            weights[j] = field != null ? field.getFieldWeight() : 1.0;
            scales[j] = field != null ? field.getSimilarityScale() : Double.NaN;
        }
        encodedRecord = new EncodedRecord(predictorList, false, false);
        return true;
    }

    /**
     * Distance between a case and a center. Returns NaN when every field of the case is missing.
     */
    protected double distance(double[] values, double[] center) {
        double sum = 0;
        double max = 0;
        double allWeights = 0;
        double presentWeights = 0;
        boolean any = false;
        for (int j = 0; j < values.length && j < center.length; j++) {
            double q = missingValueWeights != null && j < missingValueWeights.length ? missingValueWeights[j] : 1.0;
            allWeights += q;
            if (MissingValue.isMissing(values[j])) {
                continue;
            }
            any = true;
            presentWeights += q;
            double c = compare(functions[j], values[j], center[j], scales[j]);
            switch (comparisonType) {
                case cityBlock:
                    sum += weights[j] * Math.abs(c);
                    break;
                case chebychev:
                    max = Math.max(max, weights[j] * Math.abs(c));
                    break;
                case minkowski:
                    sum += weights[j] * Math.pow(Math.abs(c), minkowskiP);
                    break;
                default:
                    sum += weights[j] * c * c;
                    break;
            }
        }
        if (!any) {
            return Double.NaN;
        }
        double adjust = presentWeights > 0 ? allWeights / presentWeights : 1.0;
        switch (comparisonType) {
            case euclidean:
                return Math.sqrt(adjust * sum);
            case minkowski:
                return Math.pow(adjust * sum, 1.0 / minkowskiP);
            case chebychev:
                return max;
            default:
                return adjust * sum;
        }
    }

    /**
     * @return the index of the nearest cluster (the first one on a tie), -1 when the case has no
     *         value; distances receives the distance to each cluster
     */
    protected int nearest(double[] values, double[] distances) {
        int closest = -1;
        double least = Double.MAX_VALUE;
        for (int i = 0; i < clusters.size(); i++) {
            double d = distance(values, clusters.get(i).getCenter());
            distances[i] = d;
            if (!Double.isNaN(d) && d < least) {
                least = d;
                closest = i;
            }
        }
        return closest;
    }

    /**
     * The values of the center fields of a prepared record, in center order.
     */
    protected double[] centerFieldValues(Record record, boolean isEncoded) {
        double[] encoded = encodedRecord.encode(record, isEncoded);
        double[] values = new double[predictorList.size()];
        for (int j = 0; j < values.length; j++) {
            int index = predictorList.get(j).getValueIndex();
            values[j] = index >= 0 && index < encoded.length ? encoded[index] : MissingValue.getMissing();
        }
        return values;
    }
}
