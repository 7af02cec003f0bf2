/*
 * Groups weighted numeric values of selected record fields by aggregate key, keeping one
 * OrderStatisticsBinSet per key that holds a bounded set of bins per field. Callers feed records
 * through updateFromInputRecord, which reads a frequency weight, converts each non-null selected
 * field to a double and hands it to that key's bin set. Iteration afterwards walks the keys in
 * HashMap order, so key order is unspecified, and yields each bin set's OrderStatisticsEntry
 * objects one set after another.
 */
package com.qualara.ac.aggregate.orderstatistics;

import com.qualara.ac.aggregate.common.RecordAccumulator;
import com.qualara.ac.aggregate.i18n.AggregateMessages;
import com.qualara.ac.aggregate.mapper.AggregateKey;
import com.qualara.analyticframework.api.exceptions.ComponentException;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

// note that this class is not thread-safe in any way.

public class OrderStatisticsAccumulator implements Iterable<OrderStatisticsEntry> {

    /**
     * Positions of the fields whose values are binned; each position gets its own bin list inside
     * every key's bin set.
     */
    private final Set<Integer> percentileFieldIndexes;
    /**
     * Only a positive index is read as a frequency column; 0 or a negative value makes every
     * record count with weight 1.
     */
    private final int frequencyFieldIndex;
    private final long maximumNumberOfBins;

    private final Map<AggregateKey, OrderStatisticsBinSet> orderStatisticsByKey;

    public OrderStatisticsAccumulator(Set<Integer> centileFieldIndexes, int frequencyFieldIndex, long maximumNumberOfBins) {
        orderStatisticsByKey = new HashMap<AggregateKey, OrderStatisticsBinSet>();
        this.percentileFieldIndexes = centileFieldIndexes;
        this.frequencyFieldIndex = frequencyFieldIndex;
        this.maximumNumberOfBins = maximumNumberOfBins;
    }

    public void updateFromInputRecord(AggregateKey key, Record record) {
        double frequency = extractFrequencyFromInputRecord(record);
        // Only an exact zero weight is skipped here; any other value, including a negative one, is
        // passed on to the bin set.
        if (frequency == 0) {
            return;
        }
        for (Integer index : percentileFieldIndexes) {
            DataVal field = record.getField(index);
            if (!field.isNull()) {
                // Bin sets are created lazily and only for a non-null value that is added straight
                // away, so every stored set already holds at least one bin, which the iterator's
                // hasNext relies on, and keys whose selected fields are all null get no entry.
                if (orderStatisticsByKey.get(key) == null) {
                    orderStatisticsByKey.put(key, new OrderStatisticsBinSet(key, maximumNumberOfBins));
                }
                orderStatisticsByKey.get(key).updateFromInputRecord(index, doubleValue(field), frequency);
            }
        }
    }
    
    /**
     * Only IntVal and RealVal are accepted; any other DataVal subtype raises a ComponentException
     * rather than being skipped.
     */
    private double doubleValue(DataVal field) {
        if (field instanceof IntVal) {
            return ((IntVal) field).getVal();
        }
        if (field instanceof RealVal) {
            return ((RealVal) field).getVal();
        }
        throw new ComponentException(AggregateMessages.INTERNAL_ERROR_OCCURED);
    }

    private double extractFrequencyFromInputRecord(Record record) {
        if (frequencyFieldIndex > 0) {
            return RecordAccumulator.getFreqWeight(record.getField(frequencyFieldIndex));
        } else {
            return 1;
        }
    }

    @Override
    public Iterator<OrderStatisticsEntry> iterator() {
        return new Iterator<OrderStatisticsEntry>() {

            private final Iterator<AggregateKey> keyIterator = orderStatisticsByKey.keySet().iterator();
            // Starts on the first key's entries, or stays null when no key was ever added, in
            // which case hasNext falls through to false.
            private Iterator<OrderStatisticsEntry> currentOrderStatisticsIterator = keyIterator.hasNext() ? orderStatisticsByKey.get(keyIterator.next()).iterator() : null;

            public boolean hasNext() {

                if (currentOrderStatisticsIterator != null && currentOrderStatisticsIterator.hasNext()) {
                    return true;
                }

                // Reporting true only because another key exists is correct because no stored bin
                // set is empty, so the next key yields at least one entry.
                if (keyIterator != null && keyIterator.hasNext()) {
                    return true;
                }

                return false;
            }

            public OrderStatisticsEntry next() {

                if (currentOrderStatisticsIterator != null && currentOrderStatisticsIterator.hasNext()) {
                    return currentOrderStatisticsIterator.next();
                }

                if (keyIterator != null && keyIterator.hasNext()) {
                    // The current key's entries are used up, so move to the next key and recurse
                    // once to return its first entry.
                    currentOrderStatisticsIterator = orderStatisticsByKey.get(keyIterator.next()).iterator();
                    return next();
                }
                
                // Exhaustion is reported with a ComponentException instead of the usual
                // NoSuchElementException, so callers must check hasNext first.
                throw new ComponentException(AggregateMessages.INTERNAL_ERROR_OCCURED);
            }

            // Removal is not supported; removing through the iterator always throws.
            public void remove() {
                throw new ComponentException(AggregateMessages.INTERNAL_ERROR_OCCURED);
            }
        };
    }

}
