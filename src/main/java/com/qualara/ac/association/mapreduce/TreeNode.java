package com.qualara.ac.association.mapreduce;

import com.qualara.ac.association.datasources.Transaction;
import com.qualara.ac.association.dictionary.ItemSet;

import java.util.List;
import java.util.Set;

/**
 * A node of the frequent item set tree: the path of items from the root to a node is the prefix of
 * the itemsets below it, and each child stands for one more item.
 */
public interface TreeNode {
	int getNChildren();

	/** The child for the item, or null. */
	TreeNode getChildByItem(int item);

	TreeNode getParent();

	/** The weighted number of transactions that reached the node. */
	long getCount();

	/** The count of the itemset that ends with the item below this node. */
	long getCountOfChild(int item);

	int getNLeaves();

	/** The number of itemsets below the node. */
	int getNSets();

	/** The item the node stands for in its parent. */
	int getItemInParent();

	void setItemInParent(int theItem);

	Set<Integer> getAllChildItems();

	/** Adds the part of the itemset from position start on below the node. */
	boolean addItemset(ItemSet itemset, int start);

	/** Counts the transaction, from its item at position start on, in the itemsets below the node. */
	boolean update4Transaction(Transaction trans, int start);

	/** Drops the itemsets below the node counted fewer than minCount times; returns those left. */
	int pruneSmall(long minCount);

	/** Adds the part of the itemset from position start on with its count. */
	boolean addItemsetAndCount(ItemSet set, int count, int start);

	/**
	 * Adds to theSets and counts the itemsets below the node, each the prefix and more items,
	 * counted at least minCount times; returns how many were added.
	 */
	int getItemsets(int[] prefix, int minCount, List<ItemSet> theSets, List<Long> counts);

	/** Adds the counts of a node of the same place in another tree. */
	boolean merge(TreeNode other);

	/** The node split into at most nResults parts for as many reducers. */
	TreeNode[] getResults(int nResults);
}
