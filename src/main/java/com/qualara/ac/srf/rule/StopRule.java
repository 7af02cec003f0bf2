package com.qualara.ac.srf.rule;

import com.qualara.ac.srf.settings.SRFSettings;
import com.qualara.ac.srf.tree.node.RFTreeNode;
import com.qualara.ac.srf.tree.split.SplitRule;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * When to stop growing: a node is not split at the maximum depth or when its children would take
 * the tree past the maximum number of nodes; a tree is finished when it has no leaf left to
 * grow; and, with the accuracy stop rule, the forest stops adding trees when the last
 * accuracyTrails evaluations gained less than accuracyLimit percent on the best earlier one.
 */
public class StopRule {
	public String copyright() {
		return "Copyright Example Ltd. 2011";
	}

	/** index of the most accurate forest size found by the accuracy rule */
	private int accTreeIndex = -1;

	/**
	 * @param node a node, or a tree's root when rule is null
	 * @param rule the split proposed for the node; null asks whether the whole tree is grown
	 * @return true to stop: leave the node a leaf, or count the tree as finished
	 */
	public boolean acceptStop(RFTreeNode node, SplitRule rule, SRFSettings settings) {
		if (rule == null) {
			return growableLeaves(node).isEmpty();
		}
		if (node.getDepth() >= settings.getMaxTreeDepth()) {
			return true;
		}
		RFTreeNode root = node;
		while (root.getParent() != null) {
			root = root.getParent();
		}
		return countNodes(root) + 2 > settings.getMaxNodesNumber();
	}

	/**
	 * The accuracy stop rule.
	 * @param accuracy accuracy of the forest after each added tree
	 * @return true to stop adding trees; {@link #getAccTreeIndex()} then gives the best size
	 */
	public boolean acceptStop(SRFSettings settings, ArrayList<Double> accuracy) {
		int trails = settings.getAccuracyTrails();
		if (accuracy.size() <= trails) {
			return false;
		}
		int best = 0;
		for (int i = 1; i < accuracy.size() - trails; i++) {
			if (accuracy.get(i) > accuracy.get(best)) {
				best = i;
			}
		}
		double limit = settings.getAccuracyLimit() / 100.0;
		for (int i = accuracy.size() - trails; i < accuracy.size(); i++) {
			if (accuracy.get(i) - accuracy.get(best) >= limit) {
				return false;
			}
		}
		this.accTreeIndex = best;
		return true;
	}

	public int getAccTreeIndex() {
		return accTreeIndex;
	}

	/**
	 * @return the leaves under node that are not stopped, breadth first
	 */
	public static List<RFTreeNode> growableLeaves(RFTreeNode node) {
		List<RFTreeNode> leaves = new ArrayList<RFTreeNode>();
		LinkedList<RFTreeNode> queue = new LinkedList<RFTreeNode>();
		queue.add(node);
		while (!queue.isEmpty()) {
			RFTreeNode n = queue.poll();
			if (n.isLeaf()) {
				if (!n.isStop()) {
					leaves.add(n);
				}
			} else {
				if (n.getLeftChild() != null) {
					queue.add(n.getLeftChild());
				}
				if (n.getRightChild() != null) {
					queue.add(n.getRightChild());
				}
			}
		}
		return leaves;
	}

	private static int countNodes(RFTreeNode node) {
		if (node == null) {
			return 0;
		}
		return 1 + countNodes(node.getLeftChild()) + countNodes(node.getRightChild());
	}
}
