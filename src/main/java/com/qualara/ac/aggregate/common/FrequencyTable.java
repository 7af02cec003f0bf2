/*
 * Counts weighted occurrences of distinct values for each mode field of one key. A field that
 * gathers more distinct values than maxCategories is switched to a null map. From then on it
 * ignores increments, has no mode, and iterates as a single entry with frequency -1. Merging that
 * entry elsewhere gives a negative count, which calculateMode turns into null.
 */
package com.qualara.ac.aggregate.common;

import com.qualara.ac.aggregate.i18n.AggregateMessages;
import com.qualara.ac.aggregate.mapper.AggregateKey;
import com.qualara.analyticframework.api.exceptions.ComponentException;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FrequencyTable {
	
	private final Map<Integer, HashMap<DataVal, Double>> frequenciesByField;
	private final AggregateKey key;
	private final int maxCategories;

	public FrequencyTable(List<Integer> fieldIndices, AggregateKey key, int maxCategories) {
		frequenciesByField = new HashMap<Integer, HashMap<DataVal, Double>>();
		this.key = key;
		this.maxCategories = maxCategories;
		for (Integer i : fieldIndices) {
			frequenciesByField.put(i, new HashMap<DataVal, Double>());
		}
	}

	/**
	 * Returns null for an unknown or overflowed field or any negative count. Otherwise it returns
	 * every value sharing the highest frequency: {a:2, b:5, c:5} yields [b, c], in HashMap order.
	 */
	public List<DataVal> calculateMode(Integer fieldPos) {
		if (frequenciesByField.get(fieldPos) == null) {
			return null;
		}
		Double maxFrequency = null;
		List<DataVal> maxData = new ArrayList<DataVal>();
		for(Map.Entry<DataVal, Double> entry : frequenciesByField.get(fieldPos).entrySet()) {
			if (entry.getValue() < 0) {
				return null;
			}
			if (maxFrequency == null || entry.getValue().equals(maxFrequency)) {
				maxFrequency = entry.getValue();
				maxData.add(entry.getKey());
			}
			else {
				if (entry.getValue() > maxFrequency) {
					maxFrequency = entry.getValue();
					maxData.clear();
					maxData.add(entry.getKey());
				}
			}
		}
		return maxData;
	}

	/**
	 * Indices not given to the constructor are ignored. A new value is only added while fewer than
	 * maxCategories values are stored. With maxCategories 3 and a, b, c present, a new d replaces
	 * the map with null. Later increments for that field then return early, so the overflow cannot
	 * be undone.
	 */
	public void increment(Integer index, DataVal value, double frequency) {
		if (frequenciesByField.get(index) == null) {
			return;
		}
		Double currentFrequency = frequenciesByField.get(index).get(value);
		if (currentFrequency == null) {
			if (frequenciesByField.get(index).keySet().size() >= this.maxCategories) {
				frequenciesByField.put(index, null);
			}
			else {
				frequenciesByField.get(index).put(value, frequency);
			}
		}
		else{
			frequenciesByField.get(index).put(value, currentFrequency+frequency);
		}
	}
	
	public Iterator<FrequencyEntry> iterator() {
		return new Iterator<FrequencyEntry>() {

			private Iterator<Map.Entry<Integer, HashMap<DataVal, Double>>> fieldIterator = frequenciesByField.entrySet().iterator();
			private Map.Entry<Integer, HashMap<DataVal, Double>> currentField;
			private Iterator<Map.Entry<DataVal, Double>> currentFieldFrequencyIterator;
			{
				setCurrentFieldFrequencyIterator();
			}
			
			@Override
			public boolean hasNext() {
				boolean hasNext = false;
				if (currentFieldFrequencyIterator != null && currentFieldFrequencyIterator.hasNext()) hasNext = true;
				else if (fieldIterator != null && fieldIterator.hasNext()) hasNext = true;
				return hasNext;
			}

			@Override
			public FrequencyEntry next() {
				if (currentFieldFrequencyIterator != null && currentFieldFrequencyIterator.hasNext()) {
					Map.Entry<DataVal, Double> next = currentFieldFrequencyIterator.next();
					return new FrequencyEntry(key, (currentField.getKey()).intValue(), next.getKey(), next.getValue());
				}
				else if (fieldIterator != null && fieldIterator.hasNext()) {
					setCurrentFieldFrequencyIterator();
					return next();
				}
				return null;
			}

			// The replacement map gives an overflowed field one entry, an empty IntVal with
			// frequency -1, so the overflow survives being dumped and merged.
			private void setCurrentFieldFrequencyIterator() {
				currentField = fieldIterator.next();
				if (currentField.getValue() == null) {
					HashMap<DataVal, Double> poisonHashMap = new HashMap<DataVal, Double>();
					poisonHashMap.put(new IntVal(), -1d);
					currentFieldFrequencyIterator = poisonHashMap.entrySet().iterator();
				}
				else {
					currentFieldFrequencyIterator = currentField.getValue().entrySet().iterator();
				}
			}
			
			@Override
			public void remove() {
				throw new ComponentException(AggregateMessages.INTERNAL_ERROR_OCCURED);
			}
		};
	}

}
