/*
 * Keeps, for one aggregate key, a bounded histogram per field position: a TreeSet of
 * OrderStatisticsBin objects in the order OrderStatisticsBin defines. Each value either joins the
 * bin whose minimum-to-maximum range covers it or starts a new bin from that value and its
 * frequency. When a field then has more than maximumNumberOfBins bins, the adjacent pair with the
 * closest means is merged until the limit holds again. The iterator flattens every field's bins
 * into OrderStatisticsEntry objects tagged with this key and the field position, fields in HashMap
 * order and bins in TreeSet order.
 */
package com.qualara.ac.aggregate.orderstatistics;

import com.qualara.ac.aggregate.i18n.AggregateMessages;
import com.qualara.ac.aggregate.mapper.AggregateKey;
import com.qualara.analyticframework.api.exceptions.ComponentException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

// note that this class is not thread-safe in any way.

public class OrderStatisticsBinSet {

    private final long maximumNumberOfBins;
    /**
     * Bins per field position; each TreeSet is created on the first value for its field, so no
     * stored set is empty.
     */
    private final Map<Integer, TreeSet<OrderStatisticsBin>> orderStatistics;
    /**
     * Carried only so each OrderStatisticsEntry produced by the iterator can report which key its
     * bin belongs to.
     */
    private final AggregateKey key;
    
    public OrderStatisticsBinSet(AggregateKey key, long maximumNumberOfBins) {
        orderStatistics = new HashMap<Integer, TreeSet<OrderStatisticsBin>>();
        this.key = key;
        this.maximumNumberOfBins = maximumNumberOfBins;
    }

    // note that frequency must be greater than zero. This is not checked here.
    public void updateFromInputRecord(Integer fieldPos, double value, double frequency) {
        // A field seen for the first time gets an empty TreeSet that the next step fills
        // immediately.
        if (orderStatistics.get(fieldPos) == null) {
            orderStatistics.put(fieldPos, new TreeSet<OrderStatisticsBin>());
        }
        updateFromInputRecord(orderStatistics.get(fieldPos), value, frequency);
    }

    // adds the value to the bin that already covers it; otherwise a new bin is
    // added and the closest neighbouring bins are merged while there are too many bins
    private void updateFromInputRecord(TreeSet<OrderStatisticsBin> currentBins, double value, double frequency) {
            OrderStatisticsBin existingBin = findBin(currentBins, value);
            if (existingBin != null) {
                existingBin.insert(value, frequency);
            } else {
                currentBins.add(new OrderStatisticsBin(value, frequency));
                // A new bin grows the set by one, and each consolidate call removes one bin, so
                // the loop stops once the size is back at the limit.
                while (currentBins.size() > maximumNumberOfBins) {
                    consolidate(currentBins);
                }
            }
    }

    private OrderStatisticsBin findBin(TreeSet<OrderStatisticsBin> bins, double value) {
        // floor returns the greatest bin not above a probe bin built from the value, under
        // OrderStatisticsBin's own ordering; the probe's frequency of 1 only makes it a valid bin.
        OrderStatisticsBin lowerBin = bins.floor(new OrderStatisticsBin(value, 1));
        if (lowerBin == null) {
            return null;
        } else if (lowerBin.getMinimum() <= value && value <= lowerBin.getMaximum()) {
            return lowerBin;
        } else {
            // we have a single bin which ends before the value, and no bin which starts immediately afterwards
            // so we know the value does not fall within a bin that is already there
            return null;
        }
    }

    /**
     * Scans adjacent bins in set order, keeps the pair whose means are closest, then folds the
     * higher bin into the lower one and drops the higher one.
     */
    private void consolidate(TreeSet<OrderStatisticsBin> bins) {
        Double minimumMeanDifference = null;
        OrderStatisticsBin minimumMeanLowBin = null, minimumMeanHighBin = null;

        Iterator<OrderStatisticsBin> iterator = bins.iterator();
        // An empty set has nothing to merge, so the method returns without change.
        if (!iterator.hasNext()) {
            return;
        }

        OrderStatisticsBin currentHighBin = iterator.next();
        while (iterator.hasNext()) {
            OrderStatisticsBin currentLowBin = currentHighBin;
            currentHighBin = iterator.next();
            // The strict comparison keeps the earliest pair on ties; for example, with means 1, 2,
            // 2.5 and 10 the gaps are 1, 0.5 and 7.5, so the bins with means 2 and 2.5 are merged.
            if (minimumMeanDifference == null || (currentHighBin.getMean() - currentLowBin.getMean()) < minimumMeanDifference) {
                minimumMeanDifference = (currentHighBin.getMean() - currentLowBin.getMean());
                minimumMeanLowBin = currentLowBin;
                minimumMeanHighBin = currentHighBin;
            }
        }

        // The lower bin survives and absorbs the higher bin, after which the higher bin is taken
        // out of the set.
        minimumMeanLowBin.merge(minimumMeanHighBin);
        bins.remove(minimumMeanHighBin);
    }

    public Iterator<OrderStatisticsEntry> iterator() {
        return new Iterator<OrderStatisticsEntry>() {

            private Iterator<Map.Entry<Integer, TreeSet<OrderStatisticsBin>>> fieldIterator = orderStatistics.entrySet().iterator();
            private Map.Entry<Integer, TreeSet<OrderStatisticsBin>> currentField;
            private Iterator<OrderStatisticsBin> currentFieldOrderStatisticsIterator;
            { setCurrentFieldFrequencyIterator(); }

            public boolean hasNext() {

                if (currentFieldOrderStatisticsIterator != null && currentFieldOrderStatisticsIterator.hasNext()) {
                    return true;
                }

                if (fieldIterator != null && fieldIterator.hasNext()) {
                    return true;
                }

                return false;
            }

            public OrderStatisticsEntry next() {

                if (currentFieldOrderStatisticsIterator != null && currentFieldOrderStatisticsIterator.hasNext()) {
                    OrderStatisticsBin next = currentFieldOrderStatisticsIterator.next();
                    // Each entry carries the owning key and the current field position alongside
                    // the bin.
                    return new OrderStatisticsEntry(next, key, currentField.getKey());
                }

                if (fieldIterator != null && fieldIterator.hasNext()) {
                    setCurrentFieldFrequencyIterator();
                    // The current field's bins are used up, so switch to the next field and
                    // recurse to return its first bin.
                    return next();
                }
                
                // Reached only when all fields are used up; a ComponentException is thrown in
                // place of NoSuchElementException.
                throw new ComponentException(AggregateMessages.INTERNAL_ERROR_OCCURED);
            }

            private void setCurrentFieldFrequencyIterator() {
                currentField = fieldIterator.next();
                currentFieldOrderStatisticsIterator = currentField.getValue().iterator();
            }

            public void remove() {
                throw new ComponentException(AggregateMessages.INTERNAL_ERROR_OCCURED);
            }
        };
    }
}
