package com.qualara.ac.association.datasources;

import com.qualara.ac.association.dictionary.ItemSet;

/**
 * The transaction ARTransactionHelper builds from a record: the first numOfItems entries of items
 * hold its items in ascending order, and hashDict[item - 1] tells whether an item is present
 * (items are numbered from 1).
 */
public class ARTransaction implements Transaction {
	public String copyright() {
		return "Copyright Example Corp. 2011";
	}

	int[] items;
	int numOfItems = 0;
	boolean[] hashDict = new boolean[0];
	int frequencyWeight = 1;

	/**
	 * @param capacity the most items a transaction can hold
	 */
	public ARTransaction(int capacity) {
		items = new int[capacity];
	}

	@Override
	public int size() {
		return numOfItems;
	}

	@Override
	public int getItemAt(int i) {
		return items[i];
	}

	@Override
	public int getFreq() {
		return frequencyWeight;
	}

	private boolean has(int item) {
		return item >= 1 && item <= hashDict.length && hashDict[item - 1];
	}

	/**
	 * Whether every item of the set is in the transaction.
	 */
	public boolean contains(ItemSet set) {
		return containsAll_Forward(set);
	}

	/**
	 * Whether every item of the set is in the transaction, checking the items from the first.
	 */
	public boolean containsAll_Forward(ItemSet set) {
		for (int i = 0; i < set.length(); i++) {
			if (!has(set.getItemAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Whether every item of the set is in the transaction, checking the items from the last.
	 */
	public boolean containsAll_Backward(ItemSet set) {
		for (int i = set.length() - 1; i >= 0; i--) {
			if (!has(set.getItemAt(i))) {
				return false;
			}
		}
		return true;
	}
}
