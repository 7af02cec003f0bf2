/*
 * Scores records against peer groups as an anomaly detector. The extension setters should run
 * while the model is read, and finishSetup must run before score, because it splits the predictors
 * into continuous and categorical lists, lays out the category offsets, pads averageGDI to one
 * entry per cluster and builds the encoded record. score sums fieldDeviations per cluster to find
 * the closest group and its GDI, turns that into an anomaly index, ranks the fields by their
 * deviation, and writes one output field per descriptor. getPossibleResultDescriptors decides from
 * the settings which descriptors exist and in what order score fills them.
 */
package com.qualara.ac.acpmml.model.cluster;

import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acmetadata.score.ScoreResultType;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.record.EncodedRecord;
import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.ac.acpmml.settings.AdScoreMethodType;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Anomaly detection by peer groups (a distribution-based PMML ClusteringModel whose algorithmName
 * names anomaly detection). Each cluster is a peer group with its cluster feature (from its
 * Partition) and, in an Extension named averageGDI, the average group deviation index of its
 * training cases.
 * <p>
 * A record's peer group is the one with the smallest log-likelihood distance (its group deviation
 * index, GDI). The anomaly index is GDI / averageGDI of that group, and the record is anomalous
 * when the index reaches the cutoff (adAnomalyIndexCutoff, else the model Extension
 * anomalyIndexCutoff, else 2). The impact of a field is its share of the GDI; the outputs name the
 * adNumAnomalyFields fields with the largest impact.
 */
public class AnomalyDetectionModel extends ClusteringModel {

    /**
     * Used only when the settings cutoff is not positive and the model carries no
     * anomalyIndexCutoff Extension.
     */
    private static final double DEFAULT_CUTOFF = 2.0;

    /**
     * One entry per cluster position. NaN marks a cluster without an averageGDI Extension, and
     * score then uses the raw GDI as the index.
     */
    private double[] averageGDI;
    /**
     * Stays NaN until setModelExtensions finds an anomalyIndexCutoff Extension.
     */
    private double modelCutoff = Double.NaN;
    private List<Variable> contFields;
    private List<Variable> catFields;
    /**
     * Start of each categorical field's block in a cluster's flat count array. Entry k+1 is entry
     * k plus the category count of field k, so fields with 3 and 2 categories give {0, 3, 5}.
     */
    private int[] catOffsets;

    public AnomalyDetectionModel(ScoreModel parent) {
        super(parent);
        modelType = ClusteringModelType.AnomalyDetection;
        comparisonType = ComparisonMeasureType.loglikelihood;
    }

    /**
     * @param extensions the Extensions of the model element by name
     */
    public void setModelExtensions(Map<String, String> extensions) {
        String cutoff = extensions.get("anomalyIndexCutoff");
        if (cutoff != null) {
            // Double.parseDouble throws NumberFormatException on text it cannot read, so a
            // malformed cutoff fails here.
            modelCutoff = Double.parseDouble(cutoff);
        }
    }

    /**
     * @param cluster the cluster position
     * @param extensions the Extensions of that cluster by name
     */
    public void setClusterExtensions(int cluster, Map<String, String> extensions) {
        // Grows the array to cluster + 1 and keeps earlier values, so clusters may arrive in any
        // order. Any gaps stay NaN.
        if (averageGDI == null || averageGDI.length <= cluster) {
            double[] grown = new double[cluster + 1];
            Arrays.fill(grown, Double.NaN);
            if (averageGDI != null) {
                System.arraycopy(averageGDI, 0, grown, 0, averageGDI.length);
            }
            averageGDI = grown;
        }
        String value = extensions.get("averageGDI");
        // A cluster with no averageGDI Extension is set back to NaN.
        averageGDI[cluster] = value != null ? Double.parseDouble(value) : Double.NaN;
    }

    @Override
    public boolean finishSetup() {
        if (!super.finishSetup()) {
            return false;
        }
        contFields = new ArrayList<Variable>();
        catFields = new ArrayList<Variable>();
        // Each list keeps predictorList order, and every deviation array puts the continuous
        // fields first and then the categorical ones.
        for (Variable var : predictorList) {
            if (var.isContinuous()) {
                contFields.add(var);
            } else {
                catFields.add(var);
            }
        }
        catOffsets = new int[catFields.size() + 1];
        for (int k = 0; k < catFields.size(); k++) {
            // This relies on numberOfAllCatesVars giving the category counts in the same order as
            // the categorical predictors.
            catOffsets[k + 1] = catOffsets[k] + numberOfAllCatesVars[k];
        }
        // Pads to the cluster count so that averageGDI[group] in score stays in bounds for
        // clusters that had no Extension.
        if (averageGDI == null || averageGDI.length < clusters.size()) {
            double[] grown = new double[clusters.size()];
            Arrays.fill(grown, Double.NaN);
            if (averageGDI != null) {
                System.arraycopy(averageGDI, 0, grown, 0, averageGDI.length);
            }
            averageGDI = grown;
        }
        encodedRecord = new EncodedRecord(predictorList, false, false);
        return true;
    }

    private double cutoff() {
        double cutoff = settings.getAdAnomalyIndexCutoff();
        // A cutoff of zero or less in the settings counts as unset.
        if (cutoff > 0) {
            return cutoff;
        }
        return Double.isNaN(modelCutoff) ? DEFAULT_CUTOFF : modelCutoff;
    }

    /**
     * -N * 0.5 * log(1 + variance): the variance part of the log-likelihood of one field.
     */
    private static double contTerm(double n, double variance) {
        // Example: n = 4 and variance = 1 give -4 * 0.5 * ln 2 ≈ -1.386.
        return n == 0 ? 0 : -n * 0.5 * Math.log(1.0 + variance);
    }

    /**
     * -N * entropy of the counts of one field.
     */
    private static double catTerm(int[] counts, int from, int to) {
        int total = 0;
        for (int l = from; l < to; l++) {
            total += counts[l];
        }
        // An empty block contributes 0 and avoids dividing by zero.
        if (total == 0) {
            return 0;
        }
        double entropy = 0;
        for (int l = from; l < to; l++) {
            if (counts[l] > 0) {
                double p = (double) counts[l] / total;
                entropy -= p * Math.log(p);
            }
        }
        // Example: counts {2, 2} give an entropy of ln 2 ≈ 0.693, so the term is -4 * 0.693 ≈
        // -2.77.
        return -total * entropy;
    }

    /**
     * The deviation of the case from a group, field by field (continuous fields first): the part of
     * the log-likelihood distance each field contributes.
     */
    private double[] fieldDeviations(double[] values, CFRecord group) {
        double[] result = new double[contFields.size() + catFields.size()];
        double[] mean = group.getMean();
        double[] variance = group.getVariance();
        int[] nonMissing = group.getCntOfNonContMissing();
        for (int k = 0; k < contFields.size(); k++) {
            double x = values[predictorList.indexOf(contFields.get(k))];
            // A missing value, or a field beyond the group's stored means, contributes 0.
            if (MissingValue.isMissing(x) || k >= mean.length) {
                continue;
            }
            // Uses the field's own non-missing count when the group has one, otherwise the group
            // size.
            double n = k < nonMissing.length ? nonMissing[k] : group.getN();
            double m = n + 1;
            // Merges the single case into the group, using population mean and variance. Example:
            // n = 1, mean 0, variance 0 and x = 2 give m = 2, mergedMean = 1 and mergedVar = (1 *
            // (0 + 1) + 1) / 2 = 1.
            double mergedMean = (n * mean[k] + x) / m;
            double mergedVar = (n * (variance[k] + (mean[k] - mergedMean) * (mean[k] - mergedMean))
                    + (x - mergedMean) * (x - mergedMean)) / m;
            // Case term plus group term minus merged term. In the example above this is 0 + 0 -
            // (-2 * 0.5 * ln 2) ≈ 0.693, and the value grows as x moves away from the group mean.
            result[k] = contTerm(1, 0) + contTerm(n, variance[k]) - contTerm(m, mergedVar);
        }
        int[] counts = group.getCaseNb();
        for (int k = 0; k < catFields.size(); k++) {
            double code = values[predictorList.indexOf(catFields.get(k))];
            int from = catOffsets[k];
            int to = Math.min(catOffsets[k + 1], counts.length);
            // Skips missing codes and codes that fall outside this field's block.
            if (MissingValue.isMissing(code) || code < 0 || from + (int) code >= to) {
                continue;
            }
            // Works on a copy so that the group's counts stay unchanged.
            int[] merged = Arrays.copyOf(counts, counts.length);
            merged[from + (int) code]++;
            int[] single = new int[counts.length];
            single[from + (int) code] = 1;
            // Example: the group has {3, 1} and the case has code 1. The case term is 0, the group
            // term is -4 * 0.562 ≈ -2.249 and the merged {3, 2} term is -5 * 0.673 ≈ -3.365, so
            // the deviation is ≈ 1.116.
            result[contFields.size() + k] = catTerm(single, from, to) + catTerm(counts, from, to)
                    - catTerm(merged, from, to);
        }
        return result;
    }

    @Override
    public Record score(Record inputRecord, boolean isEncoded) {
        Record record = preClusterScore(inputRecord);
        double[] encoded = encodedRecord.encode(record, isEncoded);
        double[] values = new double[predictorList.size()];
        boolean any = false;
        // Builds the values in predictorList order by reading each variable's value index. An
        // index outside the encoded array is treated as missing.
        for (int j = 0; j < values.length; j++) {
            int index = predictorList.get(j).getValueIndex();
            values[j] = index >= 0 && index < encoded.length ? encoded[index] : MissingValue.getMissing();
            any |= !MissingValue.isMissing(values[j]);
        }
        OutputRecord outputRecord = getOutputRecord();
        List<ScoreResultDescriptor> descriptors = outputRecord.getResultDescriptors();
        // A record with every predictor missing, or a model without clusters, gets typed nulls in
        // every output.
        if (!any || clusters.isEmpty()) {
            clearOutput(outputRecord, descriptors);
            return outputRecord;
        }

        int group = -1;
        double gdi = Double.MAX_VALUE;
        double[] deviations = null;
        for (int i = 0; i < clusters.size(); i++) {
            double[] dev = fieldDeviations(values, clusters.get(i).getCfrecord());
            double sum = 0;
            for (double d : dev) {
                sum += d;
            }
            // The strict comparison keeps the earliest cluster on a tie.
            if (sum < gdi) {
                gdi = sum;
                group = i;
                deviations = dev;
            }
        }
        double average = averageGDI[group];
        // Example: gdi = 3 and average = 1.5 give index 2, which is anomalous under the default
        // cutoff of 2 because the test is >=.
        double index = Double.isNaN(average) || average == 0 ? gdi : gdi / average;
        boolean anomalous = index >= cutoff();
        // Suppressed records get the same typed nulls as records with no usable input.
        if (!anomalous && settings.isAdSupressNonAnomalousRecords()) {
            clearOutput(outputRecord, descriptors);
            return outputRecord;
        }

        // Fields by impact, largest first.
        Integer[] order = new Integer[deviations.length];
        for (int k = 0; k < order.length; k++) {
            order[k] = k;
        }
        final double[] dev = deviations;
        // Sorts field positions by deviation, largest first. Arrays.sort on objects is stable, so
        // tied fields keep continuous-before-categorical order.
        Arrays.sort(order, (a, b) -> Double.compare(dev[b], dev[a]));

        for (int i = 0; i < descriptors.size(); i++) {
            ScoreResultDescriptor d = descriptors.get(i);
            String tag = d.getTag();
            DataVal value;
            if ("anomaly-flag".equals(tag)) {
                value = new StringVal(anomalous ? "T" : "F");
            } else if ("anomaly-index".equals(tag)) {
                value = new RealVal(index);
            } else if ("anomaly-clusterid".equals(tag)) {
                // Cluster ids in the output are one-based.
                value = new IntVal(group + 1);
            } else if ("anomaly-varname".equals(tag) || "anomaly-avrimpact".equals(tag)) {
                // The descriptor's group holds the one-based rank set in
                // getPossibleResultDescriptors. A rank beyond the number of fields gives a null.
                int rank = Integer.parseInt(d.getGroup()) - 1;
                int field = rank < order.length ? order[rank] : -1;
                if (field < 0) {
                    value = "anomaly-varname".equals(tag) ? StringVal.makeNull() : RealVal.makeNull();
                } else if ("anomaly-varname".equals(tag)) {
                    value = new StringVal(fieldName(field));
                } else {
                    // The field's share of the GDI; a GDI of 0 gives 0 instead of dividing by
                    // zero.
                    value = new RealVal(gdi == 0 ? 0 : dev[field] / gdi);
                }
            } else {
                value = RealVal.makeNull();
            }
            outputRecord.setField(i, value);
        }
        return outputRecord;
    }

    private String fieldName(int field) {
        // Positions below the continuous count name continuous fields, and the rest map into
        // catFields.
        return field < contFields.size() ? contFields.get(field).getName() : catFields.get(field - contFields.size())
                .getName();
    }

    private static void clearOutput(OutputRecord outputRecord, List<ScoreResultDescriptor> descriptors) {
        for (int i = 0; i < descriptors.size(); i++) {
            String tag = descriptors.get(i).getTag();
            // Each null takes the type of its output: string for flag and varname, int for
            // clusterid, real for the rest.
            outputRecord.setField(i, "anomaly-flag".equals(tag) || "anomaly-varname".equals(tag) ? StringVal.makeNull()
                    : ("anomaly-clusterid".equals(tag) ? IntVal.makeNull() : RealVal.makeNull()));
        }
    }

    private static ScoreResultDescriptor descriptor(String tag, String group) {
        // Every descriptor shares the ClusterId type, and only tag and group tell them apart in
        // score.
        ScoreResultDescriptor d = new ScoreResultDescriptor(ScoreResultType.ClusterId);
        d.setTag(tag);
        if (group != null) {
            d.setGroup(group);
        }
        return d;
    }

    @Override
    protected List<ScoreResultDescriptor> getPossibleResultDescriptors() {
        List<ScoreResultDescriptor> result = new ArrayList<ScoreResultDescriptor>();
        AdScoreMethodType method = settings.getAdScoreMethod();
        // SCORE_ONLY drops the flag and FLAG_ONLY drops the index, while the cluster id is always
        // present. With neither method and two anomaly fields the order is flag, index, clusterid,
        // varname 1, avrimpact 1, varname 2, avrimpact 2. score writes output i from descriptor i,
        // so this order is the output layout.
        if (method != AdScoreMethodType.SCORE_ONLY) {
            result.add(descriptor("anomaly-flag", null));
        }
        if (method != AdScoreMethodType.FLAG_ONLY) {
            result.add(descriptor("anomaly-index", null));
        }
        result.add(descriptor("anomaly-clusterid", null));
        for (int i = 1; i <= settings.getAdNumAnomalyFields(); i++) {
            result.add(descriptor("anomaly-varname", String.valueOf(i)));
            result.add(descriptor("anomaly-avrimpact", String.valueOf(i)));
        }
        return result;
    }

    @Override
    public String getModelName() {
        return null != super.getModelName() ? super.getModelName() : "AnomalyDetection";
    }

    @Override
    public String getSubType() {
        return "ANOMALY_DETECTION";
    }
}
