package com.qualara.ac.acpmml.model.nearestneighbor;

import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A k-d tree over the training vectors of a nearest neighbor model that finds the k nearest cases
 * of a record exactly. The distance combines per-input comparisons c_j (absDiff |x - y|, delta 0
 * for equal and 1 for different values, equal the opposite, gaussSim exp(-ln2 (x-y)^2)) weighted
 * by the input weights w_j: euclidean sqrt(sum w c^2), squaredEuclidean sum w c^2, cityBlock
 * sum w |c|, chebychev max w |c|. An input missing in the record is left out and the sum is scaled
 * by adjustM.
 */
public class KNNKdTree {

    private static final int LEAF_SIZE = 8;

    private final double[] weights;
    private final int numberOfNeighbors;
    private final Map<Integer, double[]> trainData;
    private final KNNComparisonMeasureType measureType;
    private final KNNCompareFunctionType[] compFuncs;
    private double adjustM = 1.0;
    private int dimension;
    private Node root;

    /** A node of the tree: a leaf holds case ids, an inner node splits on one dimension. */
    private static class Node {
        int[] cases;
        int splitDim = -1;
        double splitValue;
        Node left;
        Node right;
        double[] lo;
        double[] hi;
        boolean[] missing;
    }

    public KNNKdTree(List<Double> weights, int numberOfNeighbors, Map<Integer, double[]> trainData,
            KNNComparisonMeasure measure, KNNScoreSettings settings, KNNCompareFunctionType[] compFuncs) {
        this.numberOfNeighbors = numberOfNeighbors;
        this.trainData = trainData;
        KNNComparisonMeasureType type = measure != null ? measure.getMeasureType() : null;
        if ((type == null || type == KNNComparisonMeasureType.unknown) && settings != null) {
            type = settings.getDistMetric();
        }
        this.measureType = type == null || type == KNNComparisonMeasureType.unknown ? KNNComparisonMeasureType.euclidean
                : type;
        this.dimension = trainData.isEmpty() ? 0 : trainData.values().iterator().next().length;
        this.weights = new double[dimension];
        for (int j = 0; j < dimension; j++) {
            this.weights[j] = weights != null && j < weights.size() && weights.get(j) != null ? weights.get(j) : 1.0;
        }
        this.compFuncs = new KNNCompareFunctionType[dimension];
        for (int j = 0; j < dimension; j++) {
            this.compFuncs[j] = compFuncs != null && j < compFuncs.length && compFuncs[j] != null ? compFuncs[j]
                    : KNNCompareFunctionType.absDiff;
        }
    }

    public int getNumberOfNeighbors() {
        return numberOfNeighbors;
    }

    public void setAdjustM(double adjustM) {
        this.adjustM = adjustM;
    }

    /**
     * Builds the tree: each inner node splits its cases at the median of the dimension with the
     * largest spread.
     */
    public void buildKdTree() {
        List<Integer> ids = new ArrayList<Integer>(trainData.keySet());
        int[] cases = new int[ids.size()];
        for (int i = 0; i < cases.length; i++) {
            cases[i] = ids.get(i);
        }
        root = build(cases);
    }

    private Node build(int[] cases) {
        Node node = new Node();
        node.lo = new double[dimension];
        node.hi = new double[dimension];
        node.missing = new boolean[dimension];
        for (int j = 0; j < dimension; j++) {
            node.lo[j] = Double.POSITIVE_INFINITY;
            node.hi[j] = Double.NEGATIVE_INFINITY;
        }
        for (int id : cases) {
            double[] v = trainData.get(id);
            for (int j = 0; j < dimension; j++) {
                if (!MissingValue.isMissing(v[j])) {
                    node.lo[j] = Math.min(node.lo[j], v[j]);
                    node.hi[j] = Math.max(node.hi[j], v[j]);
                } else {
                    node.missing[j] = true;
                }
            }
        }
        if (cases.length <= LEAF_SIZE) {
            node.cases = cases;
            return node;
        }
        int best = -1;
        double spread = 0;
        for (int j = 0; j < dimension; j++) {
            if (compFuncs[j] == KNNCompareFunctionType.absDiff && node.hi[j] - node.lo[j] > spread) {
                spread = node.hi[j] - node.lo[j];
                best = j;
            }
        }
        if (best < 0) {
            node.cases = cases;
            return node;
        }
        final int dim = best;
        List<Double> values = new ArrayList<Double>();
        for (int id : cases) {
            double x = trainData.get(id)[dim];
            if (!MissingValue.isMissing(x)) {
                values.add(x);
            }
        }
        values.sort(null);
        double median = values.get(values.size() / 2);
        List<Integer> left = new ArrayList<Integer>();
        List<Integer> right = new ArrayList<Integer>();
        for (int id : cases) {
            double x = trainData.get(id)[dim];
            // Cases missing the split value go left, where the bound treats them as anywhere.
            if (MissingValue.isMissing(x) || x < median) {
                left.add(id);
            } else {
                right.add(id);
            }
        }
        if (left.isEmpty() || right.isEmpty()) {
            node.cases = cases;
            return node;
        }
        node.splitDim = dim;
        node.splitValue = median;
        node.left = build(toArray(left));
        node.right = build(toArray(right));
        return node;
    }

    private static int[] toArray(List<Integer> list) {
        int[] result = new int[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = list.get(i);
        }
        return result;
    }

    private double compare(int j, double x, double y) {
        switch (compFuncs[j]) {
            case delta:
                return x == y ? 0.0 : 1.0;
            case equal:
                return x == y ? 1.0 : 0.0;
            case gaussSim:
                return Math.exp(-Math.log(2) * (x - y) * (x - y));
            default:
                return Math.abs(x - y);
        }
    }

    /**
     * Combines per-dimension contributions c (already |c|) into the distance.
     */
    private double combine(double sumSq, double sumAbs, double max) {
        switch (measureType) {
            case squaredEuclidean:
                return adjustM * sumSq;
            case cityBlock:
                return adjustM * sumAbs;
            case chebychev:
                return max;
            default:
                return Math.sqrt(adjustM * sumSq);
        }
    }

    /**
     * @return the distance between a record and a training vector
     */
    public double distance(double[] record, double[] train) {
        double sumSq = 0;
        double sumAbs = 0;
        double max = 0;
        for (int j = 0; j < dimension && j < record.length; j++) {
            if (MissingValue.isMissing(record[j]) || MissingValue.isMissing(train[j])) {
                continue;
            }
            double c = Math.abs(compare(j, record[j], train[j]));
            sumSq += weights[j] * c * c;
            sumAbs += weights[j] * c;
            max = Math.max(max, weights[j] * c);
        }
        return combine(sumSq, sumAbs, max);
    }

    /**
     * A lower bound of the distance from the record to any case of a node.
     */
    private double lowerBound(double[] record, Node node) {
        double sumSq = 0;
        double sumAbs = 0;
        double max = 0;
        for (int j = 0; j < dimension && j < record.length; j++) {
            if (compFuncs[j] != KNNCompareFunctionType.absDiff || MissingValue.isMissing(record[j])
                    || node.lo[j] > node.hi[j] || node.missing[j]) {
                continue;
            }
            double c = Math.max(0, Math.max(node.lo[j] - record[j], record[j] - node.hi[j]));
            sumSq += weights[j] * c * c;
            sumAbs += weights[j] * c;
            max = Math.max(max, weights[j] * c);
        }
        return combine(sumSq, sumAbs, max);
    }

    /**
     * Finds the nearest cases of a record.
     * 
     * @param record the record's values, one per input in input order
     * @param result receives the neighbors
     */
    public void findNN(double[] record, KNNMinKValues result) {
        if (root != null) {
            search(root, record, result);
        }
    }

    private void search(Node node, double[] record, KNNMinKValues result) {
        if (lowerBound(record, node) > result.getBound()) {
            return;
        }
        if (node.cases != null) {
            for (int id : node.cases) {
                result.offer(id, distance(record, trainData.get(id)));
            }
            return;
        }
        double x = node.splitDim < record.length ? record[node.splitDim] : MissingValue.getMissing();
        boolean leftFirst = MissingValue.isMissing(x) || x < node.splitValue;
        search(leftFirst ? node.left : node.right, record, result);
        search(leftFirst ? node.right : node.left, record, result);
    }
}
