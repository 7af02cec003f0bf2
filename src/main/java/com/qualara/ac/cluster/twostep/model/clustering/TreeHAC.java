package com.qualara.ac.cluster.twostep.model.clustering;

import com.qualara.ac.acbase.Tuple2;
import com.qualara.ac.cluster.twostep.model.CFEntry;
import com.qualara.ac.cluster.twostep.model.CFNode;
import com.qualara.ac.cluster.twostep.model.CFTree;
import com.qualara.ac.cluster.twostep.model.dist.Distance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * <p>
 * Description: implementation of clustering subclusters based on CF Tree.
 * </p>
 */
public class TreeHAC extends AbstractHAC implements HACAlgorithm {

	@Override
	public String copyright() {
		return "Copyright Example Software 2011";
	}

	private static final Logger log = Logger.getLogger(TreeHAC.class);

	public TreeHAC(Distance dist) {
		super(dist);
	}

	/**
	 * This method merges all subclusters (CFEntries) of all trees into the target number of clusters.<br>
	 * It computes the distance indices according to the configured distance type for each subcluster.
	 * Then all subclusters are going through in turn to find the closest other subcluster.
	 * It is possible the closest one is in another tree.<br> 
	 * The closest subcluster pairs are merged. The CFEntry of the second subcluster is deleted from
	 * the CFTree. So the CFTrees can be reduced after merging.<br>
	 * The distance indices are compared for each distance type.<br>
	 * {@inheritDoc}
	 */
	public List<CFTree> cluster(List<CFTree> trees, int intendedCluNum) {
		// When there are no more subclusters than intendedCluNum, the input list itself is
		// returned and no merge is made.
		List<CFTree> result = trees;
		int size = 0;
		// indces[i] is the running total of leaf entries through tree i, so tree i owns positions
		// indces[i-1] to indces[i]-1 of allEntries; trees with 3 and 2 entries give {3, 5}.
		int[] indces = new int[trees.size()];
		for (int i = 0; i < trees.size(); i++) {
			trees.get(i).prepareLeafTraversal();
			size += trees.get(i).getNumLeafEntries();
			indces[i] = size;
		}

		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("merging " + size + " clusters into " + intendedCluNum + " from " + trees.size() + " trees");
		}
		if (size > intendedCluNum) {
			HashMap<CFEntry, CFNode> parentNodes = new HashMap<CFEntry, CFNode>();
			CFEntry[] allEntries = new CFEntry[size];
			double[] sigma = new double[size];
			CFEntry[] sigmaEntries = new CFEntry[size];
			double mind = Double.MAX_VALUE;
			int mini = -1;
			Tuple2<Double, CFEntry> pair = null;
			int start = -1;
			int pos = 0;
			for (int i = 0; i < trees.size(); i++) {
				List<CFEntry> leafEntries = new ArrayList<CFEntry>();
				CFNode leaf = trees.get(i).getFirstLeaf();
				while (leaf != null) {
					List<CFEntry> entries = leaf.getEntries();
					leafEntries.addAll(entries);
					for (CFEntry entry : entries) {
						parentNodes.put(entry, leaf);
					}

					leaf = leaf.getNextNode();
				}

				CFEntry[] arrayLeafEntries = leafEntries.toArray(new CFEntry[leafEntries.size()]);
				for (int j = 0; j < arrayLeafEntries.length; j++) {
					allEntries[pos] = arrayLeafEntries[j];
					// Each subcluster records only its nearest neighbour at a later position:
					// later entries of its own tree and entries of later trees. Every pair is
					// therefore held once, by its earlier member.
					pair = findClosestEntry(trees, i + 1, arrayLeafEntries, j, arrayLeafEntries.length);
					sigma[pos] = pair.first;
					sigmaEntries[pos] = pair.second;
					pos++;
				}
			}

			// Each pass merges one pair, so size - intendedCluNum merges are made.
			for (int z = size; z > intendedCluNum; z--) {
				if (log.isEnabledFor(Level.DEBUG)) {
					log.debug("merging the left " + z + " clusters");
				}
				CFEntry entryi = null;
				CFEntry entryj = null;
				mind = Double.MAX_VALUE;
				// The strict comparison keeps the lowest position on ties.
				for (int p = 0; p < size; p++) {
					if (sigma[p] < mind) {
						mind = sigma[p];
						entryi = allEntries[p];
						entryj = sigmaEntries[p];
						mini = p;
					}
				}

				int i = mini;
				// Nearest neighbours are only kept toward later positions, so j > i; the update
				// loops below depend on that ordering.
				int j = indexOf(allEntries, entryj);

				// merge subcluster j into subcluster i
				entryi.merge(entryj);
				CFTree.updatePath(parentNodes.get(entryi), entryj);

				// remove subcluster j
				CFNode leafj = parentNodes.get(entryj);
				leafj.removeEntry(entryj);
				// If there are empty nodes after removing the subcluster, 
				// keep removing upwards.
				CFTree.extractPath(leafj, entryj);
				CFTree.removeEmptyNodes(leafj);
				parentNodes.remove(entryj);

				// update the distance indices:
				sigma[j] = Double.MAX_VALUE;
				allEntries[j] = null;
				// Only entries before i can have entryi as their forward neighbour. Those that
				// pointed at entryj must search again. The others compare with the grown entryi
				// and search again only if entryi was their neighbour and moved away. An equal
				// distance keeps the current neighbour.
				for (int k = 0; k < i; k++) {
					if (allEntries[k] != null) {
						if (sigmaEntries[k] == entryj) {
							// Search the rest of k's own tree up to indces[start], then the later
							// trees.
							start = indexOf(indces, k);
							pair = findClosestEntry(trees, start + 1, allEntries, k, indces[start]);
							sigma[k] = pair.first;
							sigmaEntries[k] = pair.second;
						} else {
							double d = dist.getDistance4HAC(allEntries[k], entryi);
							if (d < sigma[k]) {
								sigma[k] = d;
								sigmaEntries[k] = entryi;
							} else if ((d > sigma[k]) && (sigmaEntries[k] == entryi)) {
								start = indexOf(indces, k);
								pair = findClosestEntry(trees, start + 1, allEntries, k, indces[start]);
								sigma[k] = pair.first;
								sigmaEntries[k] = pair.second;
							}
						}
					}
				}

				// entryi has changed, so its own forward neighbour is recomputed.
				start = indexOf(indces, i);
				pair = findClosestEntry(trees, start + 1, allEntries, i, indces[start]);
				sigma[i] = pair.first;
				sigmaEntries[i] = pair.second;

				// Entries between i and j cannot point at entryi, only at the removed entryj;
				// entries after j point at neither.
				for (int k = i + 1; k < j; k++) {
					if ((allEntries[k] != null) && (sigmaEntries[k] == entryj)) {
						start = indexOf(indces, k);
						pair = findClosestEntry(trees, start + 1, allEntries, k, indces[start]);
						sigma[k] = pair.first;
						sigmaEntries[k] = pair.second;
					}
				}
			}

			// Trees left empty by the removals are dropped from the returned list.
			result = new ArrayList<CFTree>(trees.size());
			for (CFTree tree : trees) {
				if (!tree.isEmpty()) {
					result.add(tree);
				}
			}
		}

		return result;
	}

	/**
	 * Find the closest subcluster to the specified one, either in an entry list or in the 
	 * remaining trees. Return the distance and the closest index subcluster together.  
	 * 
	 * @param trees The remaining CFTrees to search
	 * @param start The start tree index to search in the trees
	 * @param allEntries The entry list to search
	 * @param k The given subcluster index in the entry list
	 * @param end The end index for the search in the entry list 
	 * @return The closest distance. If no distance can be computed, MaxValue is returned
	 */
	private Tuple2<Double, CFEntry> findClosestEntry(List<CFTree> trees, int start, CFEntry[] allEntries, int k,
			int end) {
		// Returns MAX_VALUE with a null entry when no live entry follows k and no later tree
		// yields a closer entry.
		double mind = Double.MAX_VALUE;
		CFEntry closestEntry = null;
		CFEntry entry = allEntries[k];
		// Null slots are subclusters already merged away.
		for (int i = k + 1; i < end; i++) {
			if (allEntries[i] != null) {
				double d = dist.getDistance4HAC(entry, allEntries[i]);
				if (d < mind) {
					mind = d;
					closestEntry = allEntries[i];
				}
			}
		}

		for (int m = start; m < trees.size(); m++) {
			CFTree tree = trees.get(m);
			if (!tree.isEmpty()) {
				CFEntry entryPair = tree.getClosestEntry(entry);
				if (entryPair != null) {
					double d = dist.getDistance4HAC(entry, entryPair);
					if (d < mind) {
						mind = d;
						closestEntry = entryPair;
					}
				}
			}
		}

		return new Tuple2<Double, CFEntry>(mind, closestEntry);
	}

	/**
	 * Find the tree index which contains the subcluster and return it.
	 * @param indeces The tree index array
	 * @param pos The subcluster index
	 * @return The tree index
	 */
	private int indexOf(int[] indeces, int pos) {
		// With running totals {3, 5}, position 2 maps to tree 0 and position 3 to tree 1; -1 when
		// pos is past the last total.
		for (int i = 0; i < indeces.length; i++) {
			if (pos < indeces[i]) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Get the index of the specified subcluster in the subcluster array
	 * @param entries The target subcluster array
	 * @param object The subcluster to find
	 * @return The index of the subcluster. -1 if the subcluster does not exist in the array.
	 */
	private int indexOf(CFEntry[] entries, CFEntry object) {
		// Compared by identity, like the == checks against sigmaEntries.
		for (int i = 0; i < entries.length; i++) {
			if (entries[i] == object) {
				return i;
			}
		}

		return -1;
	}
}
