package com.qualara.ac.association.dictionary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

/**
 * The distinct items and the distinct itemsets (antecedents and consequents) of a list of rules,
 * numbered from 0: items in ascending order, itemsets in the order they first appear.
 */
public class ExtractUniqItems {
	private final ItemSet uniqItems;
	private final List<ItemSet> uniqItemsets = new ArrayList<ItemSet>();
	private final Map<ItemSet, Integer> itemsetIndex = new HashMap<ItemSet, Integer>();

	public ExtractUniqItems(Vector<AssociationRule> rules) {
		TreeSet<Integer> items = new TreeSet<Integer>();
		if (rules != null) {
			for (AssociationRule rule : rules) {
				if (rule == null) {
					continue;
				}
				for (ItemSet set : new ItemSet[] { rule.getAntecedent(), rule.getConsequent() }) {
					for (int item : set.getTheArray()) {
						items.add(item);
					}
					if (!itemsetIndex.containsKey(set)) {
						itemsetIndex.put(set, uniqItemsets.size());
						uniqItemsets.add(set);
					}
				}
			}
		}
		int[] all = new int[items.size()];
		int i = 0;
		for (Integer item : items) {
			all[i++] = item;
		}
		uniqItems = new ItemSet(all);
	}

	public int getNUniqItems() {
		return uniqItems.length();
	}

	public int getNUniqItemsets() {
		return uniqItemsets.size();
	}

	/** The distinct items, in ascending order. */
	public ItemSet getUniqItems() {
		return uniqItems;
	}

	/** The position of the item among the distinct items; -1 when absent. */
	public int indexOfUniqItem(int item) {
		int index = Arrays.binarySearch(uniqItems.getTheArray(), item);
		return index >= 0 ? index : -1;
	}

	/** The position of the itemset among the distinct itemsets; -1 when absent. */
	public int indexOfUniqItemset(ItemSet set) {
		Integer index = itemsetIndex.get(set);
		return index == null ? -1 : index;
	}

	public Iterator<ItemSet> itrUniqItemsets() {
		return uniqItemsets.iterator();
	}
}
