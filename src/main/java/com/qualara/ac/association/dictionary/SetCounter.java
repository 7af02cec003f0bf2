package com.qualara.ac.association.dictionary;

/**
 * The count of an itemset in a set dictionary: the weighted number of transactions holding it.
 */
public class SetCounter {
	public String copyright() {
		return "Copyright IBM Corp. 2011"; //$NON-NLS-1$
	}

	private int count = 0;

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	/** Adds to the count. */
	public void increment(int by) {
		count += by;
	}
}
