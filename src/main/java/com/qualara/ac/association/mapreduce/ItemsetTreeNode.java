package com.qualara.ac.association.mapreduce;

/**
 * An inner node of the frequent item set tree: a node whose children are nodes in turn, above the
 * leaves (ItemsetTreeLeaf).
 */
public interface ItemsetTreeNode extends TreeNode {
}
