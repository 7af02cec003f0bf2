package com.qualara.ac.association.algorithms.apriori;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.association.datasources.Transaction;
import com.qualara.ac.association.dictionary.DictionaryFailure;
import com.qualara.ac.association.dictionary.ItemSet;
import com.qualara.ac.association.dictionary.MapperSetDictionary;
import com.qualara.ac.association.dictionary.SetCounter;
import com.qualara.ac.association.dictionary.SetDescriptor;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Counts in a mapper the sets of one size that a transaction holds, growing the frequent sets of
 * the size before: each previous set the transaction holds, with one more item of the
 * transaction that follows its last item.
 */
public class AprioriTransactionManager {
	public String copyright() {
		return "Copyright IBM Corp. 2011"; //$NON-NLS-1$
	}

	private final int[] buffer;
	private final int setSize;
	private final int start;
	private final boolean checkAllSubsets;

	/**
	 * @param maxItems the most items a transaction holds
	 * @param setSize the size of the sets counted
	 * @param start the first position of the transaction whose items are used
	 * @param checkAllSubsets whether a set is counted only when every subset one item smaller is
	 *            a previous frequent set (not only the one it grew from)
	 */
	public AprioriTransactionManager(int maxItems, int setSize, int start, boolean checkAllSubsets) {
		this.buffer = new int[Math.max(maxItems, setSize)];
		this.setSize = setSize;
		this.start = start;
		this.checkAllSubsets = checkAllSubsets;
	}

	public void handleTransaction(MapperSetDictionary dictionary, Transaction trans, int size) {
		HashSet<ItemSet> prevSets = dictionary.getPrevSets();
		if (prevSets == null || size != setSize) {
			return;
		}
		int n = 0;
		for (int i = start; i < trans.size(); i++) {
			buffer[n++] = trans.getItemAt(i);
		}
		ItemSet probe = new ItemSet();
		int[] grown = new int[setSize];
		for (ItemSet prev : prevSets) {
			if (!holds(prev, n)) {
				continue;
			}
			int last = prev.getItemAt(prev.length() - 1);
			System.arraycopy(prev.getTheArray(), 0, grown, 0, setSize - 1);
			for (int i = 0; i < n; i++) {
				if (buffer[i] <= last) {
					continue;
				}
				grown[setSize - 1] = buffer[i];
				probe.updateItemSet(grown);
				if (checkAllSubsets && !allSubsetsIn(probe, prevSets)) {
					continue;
				}
				SetCounter counter = dictionary.incrementCount(probe, trans.getFreq());
				if (counter == null) {
					SetDescriptor desc = new SetDescriptor();
					desc.setCount(trans.getFreq());
					try {
						dictionary.addSet(probe, desc);
						probe = new ItemSet();
					} catch (DictionaryFailure e) {
						throw new ACException(e, ACMessages.INTERNAL_ERROR);
					}
				}
			}
		}
	}

	/** Whether the first n items of the buffer (ascending) hold every item of the set. */
	private boolean holds(ItemSet set, int n) {
		for (int k = 0; k < set.length(); k++) {
			if (Arrays.binarySearch(buffer, 0, n, set.getItemAt(k)) < 0) {
				return false;
			}
		}
		return true;
	}

	private static boolean allSubsetsIn(ItemSet set, HashSet<ItemSet> prevSets) {
		int[] items = set.getTheArray();
		int[] subset = new int[items.length - 1];
		for (int skip = 0; skip < items.length; skip++) {
			for (int i = 0, k = 0; i < items.length; i++) {
				if (i != skip) {
					subset[k++] = items[i];
				}
			}
			if (!prevSets.contains(new ItemSet(subset))) {
				return false;
			}
		}
		return true;
	}
}
