package com.qualara.ac.association.dictionary;

import com.qualara.ac.acbase.ACSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * A set of items (numbered from 1), held in ascending order. Two sets with the same items are
 * equal, so a set can be the key of a hash table; updateItemSet reuses one object to look sets up.
 */
public class ItemSet implements ACSerializable, Comparable<ItemSet> {
	public String copyright() {
		return "Copyright IBM Corp. 2011"; //$NON-NLS-1$
	}

	private int[] items;

	/** The empty set. */
	public ItemSet() {
		items = new int[0];
	}

	public ItemSet(int item) {
		items = new int[] { item };
	}

	/** A set of the given items, copied and put in ascending order. */
	public ItemSet(int[] items) {
		this.items = items.clone();
		Arrays.sort(this.items);
	}

	public ItemSet(ItemSet other) {
		items = other.items.clone();
	}

	/** Replaces the items with the given ones, copied and put in ascending order. */
	public void updateItemSet(int[] newItems) {
		if (items.length != newItems.length) {
			items = new int[newItems.length];
		}
		System.arraycopy(newItems, 0, items, 0, newItems.length);
		Arrays.sort(items);
	}

	/** Adds the items from first to last (both included) that the set does not hold yet. */
	public void addRangeOfItems(int first, int last) {
		int[] added = new int[items.length + Math.max(0, last - first + 1)];
		System.arraycopy(items, 0, added, 0, items.length);
		int n = items.length;
		for (int item = first; item <= last; item++) {
			if (Arrays.binarySearch(items, item) < 0) {
				added[n++] = item;
			}
		}
		items = Arrays.copyOf(added, n);
		Arrays.sort(items);
	}

	public int getItemAt(int i) {
		return items[i];
	}

	public int length() {
		return items.length;
	}

	/** The items themselves, in ascending order; not a copy. */
	public int[] getTheArray() {
		return items;
	}

	/** Whether the set holds the item. */
	public boolean contains(int item) {
		return Arrays.binarySearch(items, item) >= 0;
	}

	/** Whether the set holds every item of the other set. */
	public boolean containsAll(ItemSet other) {
		for (int item : other.items) {
			if (!contains(item)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ItemSet && Arrays.equals(items, ((ItemSet) obj).items);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(items);
	}

	/** Shorter sets first, then by their items. */
	@Override
	public int compareTo(ItemSet other) {
		if (items.length != other.items.length) {
			return items.length - other.items.length;
		}
		for (int i = 0; i < items.length; i++) {
			if (items[i] != other.items[i]) {
				return items[i] < other.items[i] ? -1 : 1;
			}
		}
		return 0;
	}

	@Override
	public String toString() {
		return Arrays.toString(items);
	}

	public Object readObject(DataInput dataInput) throws IOException {
		items = new int[dataInput.readInt()];
		for (int i = 0; i < items.length; i++) {
			items[i] = dataInput.readInt();
		}
		return this;
	}

	public void writeObject(DataOutput dataOutput) throws IOException {
		dataOutput.writeInt(items.length);
		for (int item : items) {
			dataOutput.writeInt(item);
		}
	}
}
