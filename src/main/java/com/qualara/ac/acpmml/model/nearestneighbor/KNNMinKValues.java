package com.qualara.ac.acpmml.model.nearestneighbor;

import java.util.ArrayList;
import java.util.List;

/**
 * The k nearest neighbors found so far, nearest first; a tie is broken by the smaller case id.
 */
public class KNNMinKValues {

    private final int k;
    private final List<KNNMinKValue> values = new ArrayList<KNNMinKValue>();

    public KNNMinKValues(int k) {
        this.k = k;
    }

    /**
     * Offers a case; it is kept when it is among the k nearest.
     */
    public void offer(int caseId, double distance) {
        int pos = values.size();
        while (pos > 0) {
            KNNMinKValue prev = values.get(pos - 1);
            if (prev.getDistance() < distance || (prev.getDistance() == distance && prev.getCaseId() < caseId)) {
                break;
            }
            pos--;
        }
        if (pos >= k) {
            return;
        }
        values.add(pos, new KNNMinKValue(caseId, distance));
        if (values.size() > k) {
            values.remove(values.size() - 1);
        }
    }

    /**
     * @return the largest distance kept once k neighbors are known, else positive infinity
     */
    public double getBound() {
        return values.size() < k ? Double.POSITIVE_INFINITY : values.get(values.size() - 1).getDistance();
    }

    public int getK() {
        return k;
    }

    /**
     * @return the neighbors, nearest first
     */
    public List<KNNMinKValue> getMinKValues() {
        return values;
    }
}
