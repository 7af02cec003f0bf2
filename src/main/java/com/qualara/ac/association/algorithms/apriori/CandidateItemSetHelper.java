package com.qualara.ac.association.algorithms.apriori;

import com.qualara.ac.association.dictionary.ItemSet;
import com.qualara.ac.association.dictionary.SetDictionary;
import com.qualara.ac.association.settings.Taxonomy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Makes the candidate sets of the next level from the frequent sets of this one (Apriori): two
 * frequent sets of size k that share their first k - 1 items make a set of size k + 1, which is a
 * candidate when each of its subsets of size k is frequent too.
 */
public class CandidateItemSetHelper {
	public String copyright() {
		return "Copyright IBM Corp. 2011"; //$NON-NLS-1$
	}

	/**
	 * The candidate sets of size level + 1 made from the frequent sets of size level.
	 */
	public static HashSet<ItemSet> getCandidateItemSetNextLevel(SetDictionary dictionary, int level) {
		Set<ItemSet> frequent = dictionary.listSetsOfSize(level);
		List<ItemSet> sorted = new ArrayList<ItemSet>(frequent);
		Collections.sort(sorted);
		HashSet<ItemSet> result = new HashSet<ItemSet>();
		for (int i = 0; i < sorted.size(); i++) {
			int[] a = sorted.get(i).getTheArray();
			for (int j = i + 1; j < sorted.size(); j++) {
				int[] b = sorted.get(j).getTheArray();
				if (!samePrefix(a, b)) {
					// the sets are sorted, so no later set shares the prefix of a
					break;
				}
				int[] joined = new int[level + 1];
				System.arraycopy(a, 0, joined, 0, level);
				joined[level] = b[level - 1];
				ItemSet candidate = new ItemSet(joined);
				if (allSubsetsFrequent(candidate, frequent)) {
					result.add(candidate);
				}
			}
		}
		return result;
	}

	/**
	 * The candidate sets of the next level, leaving out the sets that hold an item together with
	 * one of its ancestors in the taxonomy (such a rule would only restate the taxonomy).
	 */
	public static HashSet<ItemSet> getCandidatePairsWithTaxonomy(SetDictionary dictionary, Taxonomy<Integer> taxonomy) {
		HashSet<ItemSet> result = getCandidateItemSetNextLevel(dictionary, dictionary.getMaxSetSize());
		HashSet<ItemSet> related = new HashSet<ItemSet>();
		for (ItemSet candidate : result) {
			int[] items = candidate.getTheArray();
			for (int i = 0; i < items.length; i++) {
				for (int j = 0; j < items.length; j++) {
					if (i != j && taxonomy.isAncestor(items[i], items[j])) {
						related.add(candidate);
					}
				}
			}
		}
		result.removeAll(related);
		return result;
	}

	private static boolean samePrefix(int[] a, int[] b) {
		for (int i = 0; i < a.length - 1; i++) {
			if (a[i] != b[i]) {
				return false;
			}
		}
		return true;
	}

	private static boolean allSubsetsFrequent(ItemSet candidate, Set<ItemSet> frequent) {
		int[] items = candidate.getTheArray();
		int[] subset = new int[items.length - 1];
		for (int skip = 0; skip < items.length; skip++) {
			for (int i = 0, k = 0; i < items.length; i++) {
				if (i != skip) {
					subset[k++] = items[i];
				}
			}
			if (!frequent.contains(new ItemSet(subset))) {
				return false;
			}
		}
		return true;
	}
}
