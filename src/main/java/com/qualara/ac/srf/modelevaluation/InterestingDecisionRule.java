package com.qualara.ac.srf.modelevaluation;

/**
 * A decision rule (a tree node) ranked by its interesting index.
 */
public class InterestingDecisionRule implements Comparable<InterestingDecisionRule> {
	
	protected int treeID; //id for the tree which the node belongs to
	protected int nodeID; //id for the node which measures the interesting decision rule
	protected double interestingIndex; //the interesting index
	protected double accOfNode; //the prediction accuracy on this node
	protected double accOfModel; //the overall prediction accuracy
		
	/**
	 * accOfNode and accOfModel stay 0 until set.
	 */
	public InterestingDecisionRule(int treeID, int nodeID, double interestingIndex) {
		this.treeID = treeID;
		this.nodeID = nodeID;
		this.interestingIndex = interestingIndex;
	}

	public int getTreeID() {
		return treeID;
	}
	
	public void setTreeID(int treeID) {
		this.treeID = treeID;
	}
	
	public int getNodeID() {
		return nodeID;
	}

	public void setNodeID(int nodeID) {
		this.nodeID = nodeID;
	}
	
	public double getInterestingIndex() {
		return interestingIndex;
	}
	
	public void setInterestingIndex(double iIndex) {
		interestingIndex = iIndex;
	}
	
	public double getAccOfNode() {
		return accOfNode;
	}

	public void setAccOfNode(double accOfNode) {
		this.accOfNode = accOfNode;
	}

	public double getAccOfModel() {
		return accOfModel;
	}

	public void setAccOfModel(double accOfModel) {
		this.accOfModel = accOfModel;
	}
	
	// orders rules by descending interesting index
	@Override
	public int compareTo(InterestingDecisionRule other) {
		// Higher index sorts first, so this 0.8 against 0.5 gives -1. Equal indexes give 0.
		return Double.compare(other.interestingIndex, interestingIndex); 
	}
}
