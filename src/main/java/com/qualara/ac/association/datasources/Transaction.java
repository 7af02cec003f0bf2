package com.qualara.ac.association.datasources;

/**
 * One case as a set of items, in ascending order, with its frequency weight.
 */
public interface Transaction {
	/** The number of items. */
	int size();

	/** The item at position i, 0 to size() - 1. */
	int getItemAt(int i);

	/** How many cases the transaction stands for. */
	int getFreq();
}
