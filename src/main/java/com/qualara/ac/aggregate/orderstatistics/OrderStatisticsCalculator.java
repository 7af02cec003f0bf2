/*
 * Turns a field's bins, fed in ascending order, into percentile values by tracking the cumulative
 * weight seen so far for each field. Each requested percentile is converted once into a target
 * rank, the percentile times that field's record count, and the bin whose cumulative weight range
 * (W, W + weight] contains that rank supplies its mean as the result. getPercentile recomputes the
 * same product to look the result up, so it finds values only for percentiles requested in the
 * constructor.
 */
package com.qualara.ac.aggregate.orderstatistics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

// calculate order statistic percentiles from OrderStatisticsBins
// Note that this class will not function properly if recordCountByField is changed
public class OrderStatisticsCalculator {

    private final Map<Integer, Double> recordCountByField;
    /**
     * Per field, target rank mapped to the computed value, which stays null until a bin covering
     * that rank is processed; two percentiles with the same rank share one entry.
     */
    private final Map<Integer, Map<Double, Double>> percentilesByField;
    /**
     * Cumulative bin weight processed so far per field, starting at zero.
     */
    private final Map<Integer, Double> currentWeightByField;
    /**
     * Whether the previous bin of each field had its minimum equal to its mean, used to average
     * across two adjacent single-value bins.
     */
    private final Map<Integer, Boolean> lastBinWasSingleValue;

    public OrderStatisticsCalculator(Map<Integer, Double> recordCountByField, Map<Integer, List<Double>> requestedPercentilesByField) {
        percentilesByField = new HashMap<Integer, Map<Double, Double>>();
        currentWeightByField = new HashMap<Integer, Double>();
        lastBinWasSingleValue = new HashMap<Integer, Boolean>();

        this.recordCountByField = recordCountByField;

        for (Map.Entry<Integer, List<Double>> percentileByField : requestedPercentilesByField.entrySet()) {
            Integer fieldPos = percentileByField.getKey();
            currentWeightByField.put(fieldPos, 0D);
            lastBinWasSingleValue.put(fieldPos, false);
            percentilesByField.put(fieldPos, new HashMap<Double, Double>());
            for (Double percentile : percentileByField.getValue()) {
                // note that we are storing point prior to calculation - this is the number of records
                percentilesByField.get(fieldPos).put(percentile * recordCountByField.get(fieldPos), null);
            }
        }
    }

    public void processRecord(Integer fieldPos, Double minimum, Double mean, Double weight) {
        // W is the weight before this bin and W_p the weight after it, so this bin covers ranks in
        // (W, W_p].
        double W = currentWeightByField.get(fieldPos);
        double W_p = W + weight;
        for (Map.Entry<Double, Double> percentile : percentilesByField.get(fieldPos).entrySet()) {
            // Targets already resolved are skipped, unless the previous bin was single-valued,
            // because then a target sitting exactly on the boundary may still need averaging.
            if ((percentile.getValue() == null || lastBinWasSingleValue.get(fieldPos)) == false) {
                continue;
            }
            double numberOfRecords = percentile.getKey();
            // special case of a bin which is immediately preceded by a single value bin
            if (isSingleValueBin(minimum, mean) && lastBinWasSingleValue.get(fieldPos) && numberOfRecords == W) {
                percentilesByField.get(fieldPos).put(numberOfRecords, (mean + percentilesByField.get(fieldPos).get(numberOfRecords)) / 2);
            } else if (numberOfRecords > W && numberOfRecords <= W_p) {
                percentilesByField.get(fieldPos).put(numberOfRecords, mean);
            }
        }
        // Updated only after the loop so the checks above still see the previous bin's state.
        lastBinWasSingleValue.put(fieldPos, isSingleValueBin(minimum, mean));
        currentWeightByField.put(fieldPos, W_p);
    }

    private boolean isSingleValueBin(Double minimum, Double mean) {
        // Uses Double.equals, so it compares exact values and treats two NaN values as equal.
        return minimum.equals(mean);
    }

    public Double getPercentile(Integer fieldPos, double centile) {
        // Returns null when the rank was never reached or the percentile was not requested for
        // this field; the key matches only because the same multiplication as in the constructor
        // is repeated.
        return percentilesByField.get(fieldPos).get(centile * recordCountByField.get(fieldPos));
    }
    
}
