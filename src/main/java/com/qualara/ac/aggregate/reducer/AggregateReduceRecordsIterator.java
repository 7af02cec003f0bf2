/*
 * Merges a stream of intermediate records into one output record per run of consecutive records
 * with equal keys. Each next() restores an accumulator from each regular record and combines it
 * while the keys match. The first record with a different key is kept in prevAccumulator and seeds
 * the next group. Records tagged 2 in field 0 update the shared mode accumulator, and records
 * tagged 3 feed an order-statistics calculator built per group. hasTailAcc keeps hasNext true when
 * input ends right after a held-back record.
 */
package com.qualara.ac.aggregate.reducer;

import com.qualara.ac.aggregate.common.AggregationFunction;
import com.qualara.ac.aggregate.common.FrequencyAccumulator;
import com.qualara.ac.aggregate.common.RecordAccumulator;
import com.qualara.ac.aggregate.common.settings.AggregateSettings;
import com.qualara.ac.aggregate.orderstatistics.OrderStatisticsCalculator;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.utilities.control.Cancelable;

import java.util.HashMap;
import java.util.Map;

public class AggregateReduceRecordsIterator implements RecordIterator, Cancelable {

	private RecordIterator inputRecordIterator;
	private AggregateSettings aggrSettings;
	/**
	 * volatile so a cancel from another thread is seen by the read loop.
	 */
	private volatile boolean isCancel = false;
	private RecordAccumulator.Builder recordBuilder;
	private int[] keyIndexesMappping = null;
	private RecordAccumulator accCombiner = null;
	private RecordAccumulator prevAccumulator = null;
	private boolean hasTailAcc = false;
	private int keyIndexesLength = -1;
	private FrequencyAccumulator modeAccumulator = null;
	private DataModel dataModel;
	private OrderStatisticsCalculator orderStatisticsCalculator;
	
	public AggregateReduceRecordsIterator(final RecordIterator recordIterator, final DataModel inputDM, final AggregateSettings aggrSettings) {
		this.dataModel = inputDM;
		this.inputRecordIterator = recordIterator;
		this.aggrSettings = aggrSettings;
		this.recordBuilder = new RecordAccumulator.Builder(aggrSettings.getKeyIndexes(), aggrSettings.getFieldsAggrFunctions(), aggrSettings.getFrequencyFieldIndex(), inputDM, aggrSettings.getMaxListSize());
		this.accCombiner = recordBuilder.build();
		this.keyIndexesMappping = buildKeyIndexesMapping(inputDM.getFields().getNumberOfFields(), aggrSettings.getKeyIndexes());
		this.keyIndexesLength = aggrSettings.getKeyIndexes().length;
		// Built only when mode fields are configured; otherwise it stays null.
		if (aggrSettings.getModeFieldIndexes().size() != 0) {
			this.modeAccumulator = new FrequencyAccumulator(aggrSettings.getModeFieldIndexes(), aggrSettings.getFrequencyFieldIndex(),
					inputDM.getFields(), aggrSettings.getKeyIndexes(), aggrSettings.getMaxCategories());
		}
	}
	
	/**
	 * Maps each input field index to its key position, or -1 for non-key fields. For example, 4
	 * fields with keys {2,0} give [1,-1,0,-1].
	 */
	private int[] buildKeyIndexesMapping(final int fieldsNo, final int[] keysList) {
		int[] indexesMappping = new int[fieldsNo];
		for (int i = 0; i < indexesMappping.length; i++) {
			indexesMappping[i] = -1;
		}
		for (int i = 0; i < keysList.length; i++) {
			indexesMappping[keysList[i]] = i;
		}
		return indexesMappping;
	}

	@Override
	public boolean hasNext() {
		// hasTailAcc lets a last group that was read but not yet returned come out after input is
		// exhausted or cancelled.
		return (!isCancel && inputRecordIterator.hasNext()) || hasTailAcc; 
	}

	@Override
	public Record next() {
		// Reset so each group builds its own calculator lazily.
		orderStatisticsCalculator = null;
		combineAccumulators();
		return new AggregateRecord(accCombiner, modeAccumulator, orderStatisticsCalculator,
				aggrSettings.getFuncIndexList(), keyIndexesMappping);
	}
	
	private void combineAccumulators() { 
		// Starts a fresh combiner seeded with the record held back by the previous call, which
		// opens this group.
		if (prevAccumulator != null) {
			accCombiner = recordBuilder.build();
			accCombiner.combineWith(prevAccumulator);
		}
		if (inputRecordIterator.hasNext()) {
			boolean diffAcc = false;
			while(!isCancel && inputRecordIterator.hasNext() && !diffAcc) {
				Record nextVal = inputRecordIterator.next();
					if (isModeAccumulationRecord(nextVal)) {
						modeAccumulator.updateFromIntermediateRecord(nextVal);
						continue;
					}
				if (isOrderStatisticsRecord(nextVal)) {
					if (orderStatisticsCalculator == null) {
						makeOrderStatisticsCalculator();
					}
					processOrderStatisticsRecord(nextVal);
					continue;
				}
				// On the very first group, the first regular record becomes the comparison base
				// and is combined into the combiner made by the constructor.
				if (prevAccumulator == null) {
					prevAccumulator = recordBuilder.build();
					prevAccumulator.restoreFromRecord(nextVal, dataModel.getFields().getNumberOfFields());
					accCombiner.combineWith(prevAccumulator);
				} else {
					RecordAccumulator accumulator = recordBuilder.build();
					accumulator.restoreFromRecord(nextVal, dataModel.getFields().getNumberOfFields());
					// Only the first keyIndexesLength key values are compared, and always against
					// the group's first record.
					if (accsHaveSameKeys(prevAccumulator, accumulator, keyIndexesLength)) {
						accCombiner.combineWith(accumulator);
					} else {
						// A new key ends the group, and this record is combined at the start of
						// the next call.
						diffAcc = true;
						prevAccumulator = accumulator;
					}
				}
			}
			// If the differing record was the last input, the flag keeps hasNext true for it.
			if (!inputRecordIterator.hasNext() && diffAcc) {
				hasTailAcc = true;
			}
			if (isCancel) {
				// A cancel during reading yields a record with a null accumulator.
				accCombiner = null;
			}
		} else {
			// No input is left, so the held-back record combined above is the final group and
			// iteration stops after it.
			hasTailAcc = false;
		}
	}

	private void processOrderStatisticsRecord(final Record record) {
		// Field layout with n as the trimmed model's field count: field position at n+2, minimum
		// at field 1, mean at n+3 and frequency at n+4.
		Long fieldPos = ((IntVal)record.getField(dataModel.getFields().getNumberOfFields() + 2)).getVal();
		Double minimum = ((RealVal) record.getField(1)).getVal();
		Double mean = ((RealVal) record.getField(dataModel.getFields().getNumberOfFields() + 3)).getVal();
		Double frequency = ((RealVal) record.getField(dataModel.getFields().getNumberOfFields() + 4)).getVal();
		orderStatisticsCalculator.processRecord(fieldPos.intValue(), minimum, mean, frequency);
	}

	/**
	 * Non-null counts per percentile field are read from the combiner at the moment the first
	 * tag-3 record arrives, so only regular records combined before it are counted. A null count
	 * is taken as 0.
	 */
	private void makeOrderStatisticsCalculator() {
		Map<Integer, Double> recordCountByField = new HashMap<Integer, Double>();
		for (Integer fieldPos : aggrSettings.getPercentileByFieldIndex().keySet()) {
			DataVal nonNullRecordCountDataVal = accCombiner.getFunctionValue(fieldPos, AggregationFunction.COUNTNONNULL);
			double nonNullRecordCount = nonNullRecordCountDataVal.isNull() ? 0 : ((RealVal) nonNullRecordCountDataVal).getVal();
			recordCountByField.put(fieldPos, nonNullRecordCount);
		}
		orderStatisticsCalculator = new OrderStatisticsCalculator(recordCountByField, 
				aggrSettings.getPercentileByFieldIndex());
	}

	private boolean isOrderStatisticsRecord(final Record record) {
		return (record.getField(0) instanceof IntVal) &&
				((IntVal)record.getField(0)).getVal() == 3;
	}

	private boolean isModeAccumulationRecord(final Record record) {
		return (record.getField(0) instanceof IntVal) &&
				((IntVal)record.getField(0)).getVal() == 2;
	}

	/**
	 * Compares key positions 0 to indexesNo-1 with equals; with zero keys every record matches,
	 * giving a single group.
	 */
	static boolean accsHaveSameKeys(final RecordAccumulator acc1, final RecordAccumulator acc2, final int indexesNo) {
		for (int i = 0; i < indexesNo; i++) {
			if (!acc1.getKeyValue(i).equals(acc2.getKeyValue(i))) {
				return false;
			}
		}
		return true;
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
