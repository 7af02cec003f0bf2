package com.qualara.ac.association.dictionary;

import com.qualara.ac.acbase.Tuple2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The dictionary a mapper counts the sets of one size in, with the frequent sets of the size
 * before (prevSets), whose items are the only ones worth counting. Its counts go to the reducers
 * split by the hash of the set, so each set reaches one reducer.
 */
public class MapperSetDictionary extends SetDictionary {
	private final HashSet<ItemSet> prevSets;
	/** The items of the previous frequent sets. */
	private final Set<Integer> prevItems = new HashSet<Integer>();
	private List<List<Tuple2<ItemSet, Integer>>> resultObjects = null;

	/**
	 * @param setSize the size of the sets counted
	 * @param dictSettings the initial capacity of the hash table
	 * @param prevSets the frequent sets of size setSize - 1, or null
	 */
	public MapperSetDictionary(int setSize, int dictSettings, HashSet<ItemSet> prevSets) {
		super(setSize, dictSettings, true);
		this.prevSets = prevSets;
		if (prevSets != null) {
			for (ItemSet set : prevSets) {
				for (int item : set.getTheArray()) {
					prevItems.add(item);
				}
			}
		}
	}

	public HashSet<ItemSet> getPrevSets() {
		return prevSets;
	}

	/** Whether the item is in some previous frequent set (true when there are none). */
	public boolean itemOk(int item) {
		return prevSets == null || prevItems.contains(item);
	}

	private static ItemSet select(int[] record, int[] seq, int len) {
		int[] items = new int[len];
		for (int i = 0; i < len; i++) {
			items[i] = record[seq[i]];
		}
		return new ItemSet(items);
	}

	/**
	 * Adds to the count of the set of the items at positions seq[0..len-1] of record.
	 * @return its counter, or null when the set is not there
	 */
	public SetCounter incrementCount(int[] record, int[] seq, int len, int by) {
		return incrementCount(select(record, seq, len), by);
	}

	/** Adds the set of the items at positions seq[0..len-1] of record. */
	public void addSet(int[] record, int[] seq, int len, SetDescriptor desc) throws DictionaryFailure {
		addSet(select(record, seq, len), desc);
	}

	public void excludeItemSets(HashSet<ItemSet> excluded) {
		sets.keySet().removeAll(excluded);
	}

	/** Splits the counted sets into nReducers lists by the hash of the set. */
	public void prepareResultObjects(int nReducers) {
		resultObjects = new ArrayList<List<Tuple2<ItemSet, Integer>>>(nReducers);
		for (int i = 0; i < nReducers; i++) {
			resultObjects.add(new ArrayList<Tuple2<ItemSet, Integer>>());
		}
		for (Map.Entry<ItemSet, SetCounter> entry : sets.entrySet()) {
			int reducer = (entry.getKey().hashCode() & Integer.MAX_VALUE) % nReducers;
			resultObjects.get(reducer).add(new Tuple2<ItemSet, Integer>(entry.getKey(), entry.getValue().getCount()));
		}
	}

	/** The sets and counts for reducer i, after prepareResultObjects. */
	public List<Tuple2<ItemSet, Integer>> getResultObject(int i) {
		return resultObjects.get(i);
	}
}
