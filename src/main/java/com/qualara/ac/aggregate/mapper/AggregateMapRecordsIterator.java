/*
 * Reads input in batches and emits partial aggregates. produceRecords fills a per-key pool of
 * RecordAccumulators, plus mode frequencies when mode fields exist, until the pool passes the size
 * limit. next then drains the pool and the frequency entries before reading another batch. Order
 * statistics are never cleared, so they build up across all batches and are emitted only once
 * input is exhausted or cancelled. next returns null when nothing is left.
 */
package com.qualara.ac.aggregate.mapper;

import com.qualara.ac.aggregate.common.FrequencyAccumulator;
import com.qualara.ac.aggregate.common.FrequencyEntry;
import com.qualara.ac.aggregate.common.RecordAccumulator;
import com.qualara.ac.aggregate.common.settings.AggregateSettings;
import com.qualara.ac.aggregate.orderstatistics.OrderStatisticsAccumulator;
import com.qualara.ac.aggregate.orderstatistics.OrderStatisticsEntry;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;
import com.qualara.utilities.control.Cancelable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AggregateMapRecordsIterator implements RecordIterator, Cancelable {

    private RecordIterator inputRecordIterator;
    private AggregateSettings aggrSettings;
    /**
     * volatile so that a cancel called from another thread is seen by the reading loop.
     */
    private volatile boolean isCancel = false;
    private RecordAccumulator.Builder recordBuilder;
    private DataModel inputDataModel;
    /**
     * Keyed by AggregateKey equality on the extracted key values. Iteration follows HashMap order,
     * not input order.
     */
    private Map<AggregateKey, RecordAccumulator> accumulatorsPool = new HashMap<AggregateKey, RecordAccumulator>();
    private Iterator<AggregateKey> poolIterator;
    private FrequencyAccumulator frequencyAccumulator = null;
    private Iterator<FrequencyEntry> frequencyIterator = null;
    private OrderStatisticsAccumulator orderStatisticsAccumulator = null;
    private Iterator<OrderStatisticsEntry> orderStatisticsIterator = null;

    public AggregateMapRecordsIterator(RecordIterator recordIterator, DataModel inputDM, AggregateSettings aggrParams) {
        this.inputRecordIterator = recordIterator;
        this.aggrSettings = aggrParams;
        this.inputDataModel = inputDM;

        recordBuilder = new RecordAccumulator.Builder(aggrSettings.getKeyIndexes(), aggrSettings.getFieldsAggrFunctions()
                , aggrSettings.getFrequencyFieldIndex(), this.inputDataModel, aggrSettings.getMaxListSize());

        // Frequency tracking exists only when mode fields are configured.
        if (aggrParams.getModeFieldIndexes().size() != 0) {
            frequencyAccumulator = new FrequencyAccumulator(
                    aggrSettings.getModeFieldIndexes(), aggrSettings.getFrequencyFieldIndex(),
                    inputDM.getFields(), aggrSettings.getKeyIndexes(), aggrSettings.getMaxCategories());
        }

        // Order statistics exist only when at least one percentile field is configured.
        if (aggrParams.getPercentileByFieldIndex().keySet().size() != 0) {
            orderStatisticsAccumulator = new OrderStatisticsAccumulator(aggrSettings.getPercentileByFieldIndex().keySet(),
                    aggrSettings.getFrequencyFieldIndex(), aggrSettings.getMaximumNumberOfBins());
        }

    }

    @Override
    public boolean hasNext() {
        // Before orderStatisticsIterator exists, a fresh iterator from the accumulator is queried,
        // so pending order statistics keep hasNext true after input runs out.
        return (!isCancel && inputRecordIterator.hasNext()) ||
                (poolIterator != null && poolIterator.hasNext()) ||
                (frequencyIterator != null && frequencyIterator.hasNext()) ||
                (orderStatisticsAccumulator != null && orderStatisticsIterator == null && orderStatisticsAccumulator.iterator().hasNext()) ||
                (orderStatisticsIterator != null && orderStatisticsIterator.hasNext());
    }

    @Override
    public Record next() {
        // Draining the pool, then the frequencies, before reading more input matters because
        // produceRecords clears both. Calling it earlier would drop results that were never
        // emitted.
        if (poolIterator != null && poolIterator.hasNext()) {
            AggregateKey kRec = poolIterator.next();
            RecordAccumulator recAcc = accumulatorsPool.get(kRec);
            return recAcc.dumpToRecord(inputDataModel.getFields().getNumberOfFields(),
                    aggrSettings.getKeyIndexes());
        }
        if (frequencyIterator != null && frequencyIterator.hasNext()) {
            FrequencyEntry frequencyEntry = frequencyIterator.next();
            return frequencyEntry.dumpToRecord(inputDataModel, aggrSettings.getKeyIndexes());
        }
        if (!isCancel && inputRecordIterator.hasNext()) {
            return produceRecords();
        }
        // The order-statistics iterator is created only after input and all batch results are
        // exhausted, so it covers every record read.
        if (orderStatisticsAccumulator != null && orderStatisticsIterator == null) {
            orderStatisticsIterator = orderStatisticsAccumulator.iterator();
        }

        if (orderStatisticsIterator != null && orderStatisticsIterator.hasNext()) {
            return orderStatisticsIterator.next().dumpToRecord(inputDataModel.getFields().getNumberOfFields(), aggrSettings.getKeyIndexes());
        }
        return null;
    }

    /**
     * The loop stops once the pool holds maxPoolSize + 1 distinct keys. For example, with a limit
     * of 2 and keys A, A, B, C, D: A is added (1), A is updated, B is added (2), C is added (3),
     * and the loop exits. D is read in the next batch. The method returns the first result, or
     * null if the batch produced none.
     */
    private Record produceRecords() {

        // Safe only because next calls this method after the previous pool and frequency iterators
        // are drained.
        accumulatorsPool.clear();
        if (frequencyAccumulator != null) {
            frequencyAccumulator.clear();
        }

        int actualPoolSize = 0;
        int maxPoolSize = aggrSettings.getMaxPoolSize();
        AggregateKey kRecord;
        RecordAccumulator recAcc;
        while (actualPoolSize <= maxPoolSize && inputRecordIterator.hasNext() && !isCancel) {
            Record rec = inputRecordIterator.next();

            // Each input record gets a new key object. Lookup relies on AggregateKey's value
            // equality, not identity.
            kRecord = new AggregateKey(rec, aggrSettings.getKeyIndexes());
            recAcc = accumulatorsPool.get(kRecord);

            if (recAcc != null) {
                recAcc.updateStats(rec);
            } else {
                accumulatorsPool.put(kRecord, recordBuilder.build(rec));
                actualPoolSize++;
            }

            // Mode and order-statistics accumulators see every record, whether its key was already
            // pooled or not.
            if (frequencyAccumulator != null) {
                frequencyAccumulator.updateFromInputRecord(kRecord, rec);
            }
            if (orderStatisticsAccumulator != null) {
                orderStatisticsAccumulator.updateFromInputRecord(kRecord, rec);
            }
        }

        // The first result of the new batch is returned here; next serves the rest through these
        // iterators.
        poolIterator = accumulatorsPool.keySet().iterator();
        if (frequencyAccumulator != null) {
            frequencyIterator = frequencyAccumulator.iterator();
        }

        if (poolIterator.hasNext()) {
            AggregateKey kRec = poolIterator.next();
            recAcc = accumulatorsPool.get(kRec);
            return recAcc.dumpToRecord(inputDataModel.getFields().getNumberOfFields(),
                    aggrSettings.getKeyIndexes());
        }
        if (frequencyIterator != null && frequencyIterator.hasNext()) {
            FrequencyEntry frequencyEntry = frequencyIterator.next();
            return frequencyEntry.dumpToRecord(inputDataModel, aggrSettings.getKeyIndexes());
        }
        return null;
    }

    @Override
    public float getProgress() {
        return inputRecordIterator.getProgress();
    }

    @Override
    public void cancel() {
        isCancel = true;
    }
}
