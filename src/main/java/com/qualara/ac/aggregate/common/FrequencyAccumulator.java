/*
 * Keeps one frequency table per aggregation key so the mode of selected fields can be computed per
 * group. Input records feed it through updateFromInputRecord, weighted by an optional frequency
 * field. Intermediate records, laid out by FrequencyEntry.dumpToRecord, feed it through
 * updateFromIntermediateRecord, so partial tables can be merged. The iterator walks every table's
 * entries, which can be dumped as such records. calculateMode reads a finished table, so it must
 * follow the updates for that key.
 */
package com.qualara.ac.aggregate.common;

import com.qualara.ac.aggregate.i18n.AggregateMessages;
import com.qualara.ac.aggregate.mapper.AggregateKey;
import com.qualara.analyticframework.api.exceptions.ComponentException;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.ListVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Counts the frequency of values in individual fields, which is used to compute the mode.
 * 
 * This class accumulates a frequency table for each field on which the mode function was requested 
 * for each key we encounter. The tables can be updated either from an input record together with its
 * {@link AggregateKey}, or from an intermediate record that carries the key, the field index, the value
 * and its frequency.
 */
public class FrequencyAccumulator implements Iterable<FrequencyEntry> {

	/**
	 * Tables are created lazily by the two update methods, so only keys seen with a nonzero weight
	 * or in an intermediate record have an entry.
	 */
	private final Map<AggregateKey, FrequencyTable> frequencyTablesByKey = new HashMap<AggregateKey, FrequencyTable>();
	private final List<Integer> modeFieldIndices;
	private final int maxCategories;
	/**
	 * Compared with zero, so position 0 and any negative value mean no frequency field and every
	 * input record weighs 1.
	 */
	private final Integer freqFieldPos;
	private final int[] keyIndexes;
	private final Fields dataModelFields;

	public FrequencyAccumulator(List<Integer> fieldIndices, Integer freqFieldPos, Fields dataModelFields, int[] keyIndexes, int maxCategories) {
		modeFieldIndices = fieldIndices;
		this.freqFieldPos = freqFieldPos;
		this.dataModelFields = dataModelFields;
		this.keyIndexes = keyIndexes;
		this.maxCategories = maxCategories;
	}

	/**
	 * The key must already have a table, because the lookup is dereferenced directly. A null
	 * result from the table, meaning the field exceeded maxCategories, saw a negative count or is
	 * not a mode field, becomes a null ListVal. Otherwise all tied values are wrapped in a list
	 * typed from the field's storage.
	 */
	public ListVal calculateMode(AggregateKey key, Integer fieldPos) {
		final DataVal.DataType primitiveType = makePrimitiveTypeFromStorage(dataModelFields.getField(fieldPos).getStorage());
		final List<DataVal> mode = frequencyTablesByKey.get(key).calculateMode(fieldPos);
		if (mode == null) {
			return ListVal.makeNull();
		}
		return new ListVal(primitiveType, primitiveType, mode);
	}

	/**
	 * INT and STRING keep their own type, while REAL, TIME, TIMESTAMP and DATE all map to REAL;
	 * any other storage throws.
	 */
	private DataVal.DataType makePrimitiveTypeFromStorage(Storage storage) {
		switch(storage) {
		case INT:
			return DataVal.DataType.INT;
		case STRING:
			return DataVal.DataType.STRING;
		case REAL:
		case TIME:
		case TIMESTAMP:
		case DATE:
			return DataVal.DataType.REAL;
		default:
			throw new ComponentException(AggregateMessages.INTERNAL_ERROR_OCCURED);
		}
	}

	/**
	 * A zero weight returns before the table is created, so such a record leaves no trace for its
	 * key. Every mode field is then incremented by the same weight.
	 */
	public void updateFromInputRecord(AggregateKey key, Record record) {
		double frequency = extractFrequencyFromInputRecord(record);
		if (frequency == 0) {
			return;
		}
		if (frequencyTablesByKey.get(key) == null)
			frequencyTablesByKey.put(key, new FrequencyTable(modeFieldIndices, key, maxCategories));
		for (Integer index : this.modeFieldIndices) {
			frequencyTablesByKey.get(key).increment(index, record.getField(index), frequency);
		}
	}

	private double extractFrequencyFromInputRecord(Record record) {
		if (freqFieldPos > 0) {
			return RecordAccumulator.getFreqWeight(record.getField(freqFieldPos));
		}
		else {
			return 1d;
		}
	}

	/**
	 * Offsets match dumpToRecord: with N data model fields, the field index is at N+2, the value
	 * at N+3 and the frequency at N+4. For example, with N=4 they are at 6, 7 and 8.
	 */
	public void updateFromIntermediateRecord(Record record) {
		Long index = ((IntVal) record.getField(dataModelFields.getNumberOfFields() + 2)).getVal();
		DataVal data = record.getField(dataModelFields.getNumberOfFields() + 3);
		Double frequency = ((RealVal) record.getField(dataModelFields.getNumberOfFields() + 4)).getVal();
		AggregateKey key = extractAggregateKeyFromIntermediateRecord(record);
		if (frequencyTablesByKey.get(key) == null) {
			frequencyTablesByKey.put(key, new FrequencyTable(modeFieldIndices, key, maxCategories));			
		}
		frequencyTablesByKey.get(key).increment(index.intValue(), data, frequency);
	}

	/**
	 * Key fields sit two places after their data model position, behind the two header fields, so
	 * key index 1 is read from position 3.
	 */
	private AggregateKey extractAggregateKeyFromIntermediateRecord(Record record) {
		int[] keyIndex = new int[keyIndexes.length];
		for (int i = 0; i < this.keyIndexes.length; i++) {
			keyIndex[i] = 2 + this.keyIndexes[i];
		}
		return new AggregateKey(record, keyIndex);
	}

	public void clear() {
		frequencyTablesByKey.clear();		
	}

	@Override
	public Iterator<FrequencyEntry> iterator() {
		// Chains the iterators of all tables in key order of the HashMap. When nothing is left,
		// next returns null instead of throwing, and remove always throws.
		return new Iterator<FrequencyEntry>() {

			private final Iterator<AggregateKey> keyIterator = frequencyTablesByKey.keySet().iterator();
			private Iterator<FrequencyEntry> currentFrequencyTableIterator;
			{
				if (keyIterator.hasNext()) {
					currentFrequencyTableIterator = frequencyTablesByKey.get(keyIterator.next()).iterator();
				}
				else	{
					currentFrequencyTableIterator = null;
				}
			}
			
			
			@Override
			public boolean hasNext() {
				boolean hasNext = false;
				if (currentFrequencyTableIterator != null && currentFrequencyTableIterator.hasNext()) hasNext = true;
				else if (keyIterator != null && keyIterator.hasNext()) hasNext = true;
				return hasNext;
			}

			@Override
			public FrequencyEntry next() {
				if (currentFrequencyTableIterator != null && currentFrequencyTableIterator.hasNext()) {
					return currentFrequencyTableIterator.next();
				}
				else if (keyIterator != null && keyIterator.hasNext()) {
					currentFrequencyTableIterator = frequencyTablesByKey.get(keyIterator.next()).iterator();
					return next();
				}
				else	{
					return null;
				}
			}

			@Override
			public void remove() {
				throw new ComponentException(AggregateMessages.INTERNAL_ERROR_OCCURED);				
			}
			
		};
	}

}
