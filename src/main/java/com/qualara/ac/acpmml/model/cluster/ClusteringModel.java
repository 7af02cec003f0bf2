package com.qualara.ac.acpmml.model.cluster;

import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acpmml.common.ModelType;
import com.qualara.ac.acpmml.model.BaseModel;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.record.EncodedRecord;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the clustering models (PMML ClusteringModel): the clusters, the clustering fields and
 * the comparison measure, and the positions of the continuous and categorical clustering fields
 * in the scored record. Subclasses score a record against the clusters.
 */
public abstract class ClusteringModel extends BaseModel {

    /**
     * The kind of clustering model.
     */
    public enum ClusteringModelType {
        KMeans, TwoStep, Kohonen, AnomalyDetection, unknown;
    }

    /**
     * The measure of a PMML ComparisonMeasure element (loglikelihood is the two-step measure).
     */
    public enum ComparisonMeasureType {
        euclidean, squaredEuclidean, chebychev, cityBlock, minkowski, simpleMatching, jaccard, tanimoto,
        binarySimilarity, loglikelihood, unknown;

        /**
         * @param value the element name of the measure, e.g. "squaredEuclidean"
         * @return the measure, or unknown for null or an unrecognized name
         */
        public static ComparisonMeasureType fromString(String value) {
            if (value != null) {
                for (ComparisonMeasureType t : values()) {
                    if (t != unknown && t.name().equals(value)) {
                        return t;
                    }
                }
            }
            return unknown;
        }
    }

    protected ClusteringModelType modelType = ClusteringModelType.unknown;
    protected ComparisonMeasureType comparisonType = ComparisonMeasureType.squaredEuclidean;
    /** The p of the Minkowski measure. */
    protected double minkowskiP = 2.0;
    /** The compare function of the measure: absDiff, gaussSim, delta, equal. */
    protected String compareFunction = "absDiff";

    /** The clusters, in document order. */
    protected List<ClusterStats> clusters = new ArrayList<ClusterStats>();
    /** The label of each cluster, the value of the cluster id output. */
    protected String[] clusterLabels = new String[0];

    /** The clustering fields by name. */
    protected Map<String, ClusteringField> clusteringFields = new HashMap<String, ClusteringField>();
    /** The clustering fields in document order. */
    protected List<String> clusteringFieldNames = new ArrayList<String>();
    /** Per center field, the weight a missing value takes out of the distance (PMML MissingValueWeights). */
    protected double[] missingValueWeights = null;

    /** The center fields, in the order of the cluster centers. */
    protected List<Variable> predictorList = new ArrayList<Variable>();
    /** The names of the categorical center fields. */
    protected List<String> catNames = new ArrayList<String>();
    protected int numberOfContVars = 0;
    /** The number of categories of all categorical center fields together. */
    protected int numberOfCatVars = 0;
    /** Per categorical center field, its number of categories. */
    protected int[] numberOfAllCatesVars = new int[0];
    /** Per continuous center field, its position in the encoded record. */
    protected int[] contIndexInRecord = null;
    /** Per categorical center field, its position in the encoded record. */
    protected int[] catVarIndexInRecord = null;

    protected EncodedRecord encodedRecord;

    public ClusteringModel(ScoreModel parent) {
        super(parent);
    }

    @Override
    public ModelType getType() {
        return ModelType.ClusteringModel;
    }

    public ClusteringModelType getModelType() {
        return modelType;
    }

    public ComparisonMeasureType getComparsionType() {
        return comparisonType;
    }

    public void setComparisonType(ComparisonMeasureType comparisonType) {
        this.comparisonType = comparisonType;
    }

    public double getMinkowskiP() {
        return minkowskiP;
    }

    public void setMinkowskiP(double minkowskiP) {
        this.minkowskiP = minkowskiP;
    }

    public String getCompareFunction() {
        return compareFunction;
    }

    public void setCompareFunction(String compareFunction) {
        this.compareFunction = compareFunction;
    }

    public void addClusteringField(ClusteringField field) {
        if (!clusteringFields.containsKey(field.getField())) {
            clusteringFieldNames.add(field.getField());
        }
        clusteringFields.put(field.getField(), field);
    }

    /**
     * @return the clustering field of that name, or null
     */
    public ClusteringField getClusteringField(String name) {
        return clusteringFields.get(name);
    }

    public void setMissingValueWeights(double[] missingValueWeights) {
        this.missingValueWeights = missingValueWeights;
    }

    public void addCluster(ClusterStats cluster) {
        clusters.add(cluster);
    }

    public List<ClusterStats> getClusters() {
        return clusters;
    }

    /**
     * @return the label of each cluster, in cluster order
     */
    public String[] getClusterLabels() {
        return clusterLabels;
    }

    public int getNumberOfClusters() {
        return clusters.size();
    }

    /**
     * @return the center fields, in the order of the cluster centers
     */
    public List<Variable> getCenterFields() {
        return predictorList;
    }

    /**
     * @return the number of categories of the named categorical field, 0 when unknown
     */
    public int getTotalCats(String name) {
        Variable var = getVar(name);
        if (var == null || var.getEncoder() == null) {
            return 0;
        }
        return var.getEncoder().getNumOfCategories();
    }

    /**
     * Resolves the center fields (the clustering fields that are center fields, else the
     * predictors) and counts them, and the cluster labels.
     */
    @Override
    public boolean finishSetup() {
        if (!super.finishSetup()) {
            return false;
        }
        predictorList = new ArrayList<Variable>();
        if (clusteringFieldNames.isEmpty()) {
            predictorList.addAll(getPredictors());
        } else {
            for (String name : clusteringFieldNames) {
                ClusteringField field = clusteringFields.get(name);
                Variable var = getVar(name);
                if (var != null && field.isCenterField()) {
                    predictorList.add(var);
                }
            }
        }
        catNames = new ArrayList<String>();
        numberOfContVars = 0;
        numberOfCatVars = 0;
        List<Integer> cats = new ArrayList<Integer>();
        for (Variable var : predictorList) {
            if (var.isContinuous()) {
                numberOfContVars++;
            } else {
                catNames.add(var.getName());
                int n = getTotalCats(var.getName());
                cats.add(n);
                numberOfCatVars += n;
            }
        }
        numberOfAllCatesVars = new int[cats.size()];
        for (int i = 0; i < cats.size(); i++) {
            numberOfAllCatesVars[i] = cats.get(i);
        }
        clusterLabels = new String[clusters.size()];
        for (int i = 0; i < clusters.size(); i++) {
            clusterLabels[i] = clusters.get(i).getLabel();
        }
        return true;
    }

    /**
     * Prepares a record for cluster scoring: missing value and outlier handling and the derived
     * fields, as for any model, then the positions of the center fields in the prepared record.
     * 
     * @param inputRecord the input record
     * @return the prepared record
     */
    public Record preClusterScore(Record inputRecord) {
        Record result = super.score(inputRecord, false);
        updateIndexes();
        return result;
    }

    /**
     * Sets the positions of the continuous and categorical center fields.
     */
    protected void updateIndexes() {
        if (contIndexInRecord == null || contIndexInRecord.length != numberOfContVars) {
            contIndexInRecord = new int[numberOfContVars];
        }
        if (catVarIndexInRecord == null || catVarIndexInRecord.length != catNames.size()) {
            catVarIndexInRecord = new int[catNames.size()];
        }
        int c = 0;
        int k = 0;
        for (Variable var : predictorList) {
            if (var.isContinuous()) {
                contIndexInRecord[c++] = var.getValueIndex();
            } else {
                catVarIndexInRecord[k++] = var.getValueIndex();
            }
        }
    }

    /**
     * The value of one field comparison: absDiff |x - y|, delta 0 for equal values and 1
     * otherwise, equal the opposite, gaussSim exp(-ln(2) * (x - y)^2 / s^2).
     */
    protected static double compare(String function, double x, double y, double similarityScale) {
        if ("delta".equals(function)) {
            return x == y ? 0.0 : 1.0;
        }
        if ("equal".equals(function)) {
            return x == y ? 1.0 : 0.0;
        }
        if ("gaussSim".equals(function)) {
            double z = x - y;
            double s = Double.isNaN(similarityScale) || similarityScale == 0 ? 1.0 : similarityScale;
            return Math.exp(-Math.log(2) * z * z / (s * s));
        }
        return Math.abs(x - y);
    }

    @Override
    public String getModelName() {
        return super.getModelName();
    }
}
