package com.qualara.ac.srf.tree.node;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.srf.tree.split.SplitRule;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * A node of a random forest tree. Nodes are numbered like a heap: the root is 1 and the children
 * of node n are 2n (left) and 2n+1 (right), so the depth follows from the id. A node is a leaf
 * while it has no children; a stopped leaf is grown no further.
 */
public class RFTreeNode implements ACSerializable {
	public String copyright() {
		return "Copyright Example Ltd. 2011";
	}

	private int nodeID;
	private int treeID;
	private RFTreeNode parent;
	private RFTreeNode leftChild;
	private RFTreeNode rightChild;
	private SplitRule splitRule;
	private double score = Double.NaN;
	private boolean stop = false;
	private long caseCount;
	/** weighted count of each target category index, for a categorical target */
	private Map<Double, Long> targetCatCounts;

	/**
	 * @return estimated bytes the growing statistics of one node take
	 */
	public static long memBytes(int targetCatNum, int maxBins) {
		return 64L + 8L * targetCatNum * maxBins;
	}

	public int getNodeID() {
		return nodeID;
	}

	public void setNodeID(int nodeID) {
		this.nodeID = nodeID;
	}

	public int getTreeID() {
		return treeID;
	}

	public void setTreeID(int treeID) {
		this.treeID = treeID;
	}

	/**
	 * @return the depth, 0 for the root
	 */
	public int getDepth() {
		return 31 - Integer.numberOfLeadingZeros(nodeID);
	}

	public RFTreeNode getParent() {
		return parent;
	}

	public void setParent(RFTreeNode parent) {
		this.parent = parent;
	}

	public RFTreeNode getLeftChild() {
		return leftChild;
	}

	public void setLeftChild(RFTreeNode leftChild) {
		this.leftChild = leftChild;
	}

	public RFTreeNode getRightChild() {
		return rightChild;
	}

	public void setRightChild(RFTreeNode rightChild) {
		this.rightChild = rightChild;
	}

	public boolean isLeaf() {
		return leftChild == null && rightChild == null;
	}

	public SplitRule getSplitRule() {
		return splitRule;
	}

	public void setSplitRule(SplitRule splitRule) {
		this.splitRule = splitRule;
	}

	/**
	 * @return the prediction: a target category index or a mean; NaN for inner nodes unless
	 * predictor contributions are asked for
	 */
	public double getScore() {
		return score;
	}

	public void setScore(double score) {
		this.score = score;
	}

	public boolean isStop() {
		return stop;
	}

	public void setStop(boolean stop) {
		this.stop = stop;
	}

	public long getCaseCount() {
		return caseCount;
	}

	public void setCaseCount(long caseCount) {
		this.caseCount = caseCount;
	}

	public Map<Double, Long> getTargetCatCounts() {
		return targetCatCounts;
	}

	public void setTargetCatCounts(Map<Double, Long> targetCatCounts) {
		this.targetCatCounts = targetCatCounts;
	}

	/**
	 * Takes over what another copy of this node learnt: split, score, counts and the subtree
	 * below it.
	 */
	public void copyContentFromOther(RFTreeNode other) {
		this.splitRule = other.splitRule;
		this.score = other.score;
		this.stop = other.stop;
		this.caseCount = other.caseCount;
		this.targetCatCounts = other.targetCatCounts;
		this.leftChild = other.leftChild;
		this.rightChild = other.rightChild;
		if (leftChild != null) {
			leftChild.parent = this;
		}
		if (rightChild != null) {
			rightChild.parent = this;
		}
	}

	/**
	 * Writes the node and the subtree below it; the parent links are restored on reading.
	 */
	public void writeObject(DataOutput out) throws IOException {
		out.writeInt(nodeID);
		out.writeInt(treeID);
		out.writeDouble(score);
		out.writeBoolean(stop);
		out.writeLong(caseCount);
		ACSerializationUtils.writeObject(SplitRule.class, splitRule, out);
		out.writeInt(targetCatCounts == null ? -1 : targetCatCounts.size());
		if (targetCatCounts != null) {
			for (Map.Entry<Double, Long> e : targetCatCounts.entrySet()) {
				out.writeDouble(e.getKey());
				out.writeLong(e.getValue());
			}
		}
		ACSerializationUtils.writeObject(RFTreeNode.class, leftChild, out);
		ACSerializationUtils.writeObject(RFTreeNode.class, rightChild, out);
	}

	public Object readObject(DataInput in) throws IOException {
		nodeID = in.readInt();
		treeID = in.readInt();
		score = in.readDouble();
		stop = in.readBoolean();
		caseCount = in.readLong();
		splitRule = ACSerializationUtils.readObject(SplitRule.class, in);
		int n = in.readInt();
		targetCatCounts = null;
		if (n >= 0) {
			targetCatCounts = new TreeMap<Double, Long>();
			for (int i = 0; i < n; i++) {
				targetCatCounts.put(in.readDouble(), in.readLong());
			}
		}
		leftChild = ACSerializationUtils.readObject(RFTreeNode.class, in);
		rightChild = ACSerializationUtils.readObject(RFTreeNode.class, in);
		if (leftChild != null) {
			leftChild.parent = this;
		}
		if (rightChild != null) {
			rightChild.parent = this;
		}
		return this;
	}

	@Override
	public String toString() {
		return "RFTreeNode [tree=" + treeID + ", node=" + nodeID + ", rule=" + splitRule + ", score="
				+ score + ", stop=" + stop + "]";
	}
}
