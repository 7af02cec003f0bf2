/*
 * Holds one tree's reducer output and moves it through serialization: tree id, case count, a
 * classification flag, evaluation results, the target distribution, grown nodes keyed by id, and
 * count statistics. writeObject and readObject use one fixed field order, so any change to one
 * must be mirrored in the other. The two nullable collections are written after a presence
 * boolean, while the distribution and count statistics go through ACSerializationUtils.
 */
package com.qualara.ac.srf.mr.treegrow.dataparallel;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.srf.base.CountStatistics;
import com.qualara.ac.srf.base.TargetCategoricalDistribute;
import com.qualara.ac.srf.modelevaluation.ClassificationEvaluationStatistic;
import com.qualara.ac.srf.modelevaluation.MEResult;
import com.qualara.ac.srf.tree.node.RFTreeNode;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NormalTreeGrowReducerResult implements ACSerializable
{   
	private static final long serialVersionUID = -4310865472510202741L;

	
	public String copyright() 
	{
		return "Copyright IBM Corp. 2011";
	}

	/**
	 * indicate if this is a classification tree
	 */
	private boolean isClassTree = false;
	
	/**
	 * total case for this tree
	 */
	private long totalCase = 0;
	
	/**
	 * distribute detail of the target in the all training dataset for the current tree
	 */
	private TargetCategoricalDistribute dist;
		
	/**
	 * statistic detail of the training dataset for the current tree
	 */
	private CountStatistics countStat;
	
	/**
	 * index of the current tree
	 */
	private int treeID = 0;
		
	
	//evaluation result
	private List<MEResult> evaluationResult;
	
	/**
	 * Grown nodes keyed by node id. It stays null until it is set, added to, or read as present.
	 */
	private Map<Integer, RFTreeNode> growedNodes;
	
	/**
	 * The classification flag comes only from the first result's measure type. An empty list
	 * leaves the flag unchanged, and a null list throws NullPointerException at size().
	 */
	public void setEvaluationResult(List<MEResult> result)
	{
		this.evaluationResult = result;
		
		if(evaluationResult.size() > 0) {
			if(evaluationResult.get(0).getEvaluationMeasure() instanceof ClassificationEvaluationStatistic)
				this.isClassTree = true;
			else
				this.isClassTree = false;
		}
	}
	
	@Override
	public void writeObject(DataOutput dataOutput) throws IOException 
	{
		// Written order: tree id, total cases, flag, then evaluation results, distribution, nodes
		// and count statistics. readObject reads these back in the same sequence.
		dataOutput.writeInt(treeID);
		dataOutput.writeLong(totalCase);
		dataOutput.writeBoolean(isClassTree);
		
		boolean exist = evaluationResult != null;
		// A false marker stands for a null list, so the reader keeps its own list untouched.
		dataOutput.writeBoolean(exist);
		if ( exist ) {
			dataOutput.writeInt(evaluationResult.size());
			for (int i=0; i<evaluationResult.size(); i++) {
				evaluationResult.get(i).writeObject(dataOutput);
			}
		}
		
		ACSerializationUtils.writeObject(TargetCategoricalDistribute.class, dist, dataOutput);
			
		exist = growedNodes != null;
		dataOutput.writeBoolean(exist);
		if ( exist ) {
			int size = growedNodes.size();
			dataOutput.writeInt(size);
			// Pairs are written in the map's iteration order. The reader puts them back into a
			// HashMap by id, so the order does not matter.
			Iterator<Map.Entry<Integer, RFTreeNode>> it = growedNodes.entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry<Integer, RFTreeNode> entry = it.next();
				dataOutput.writeInt(entry.getKey());
				entry.getValue().writeObject(dataOutput);
			}
		}
		
		ACSerializationUtils.writeObject(CountStatistics.class, countStat, dataOutput);
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException 
	{
		this.treeID = dataInput.readInt();
		this.totalCase = dataInput.readLong();
		this.isClassTree = dataInput.readBoolean();
		
		boolean exist = dataInput.readBoolean();
		if (exist) {
			int size = dataInput.readInt();
			// Read results are appended to any existing list rather than replacing it. An object
			// that already holds results keeps them ahead of the new ones.
			if ( evaluationResult == null )
				evaluationResult = new ArrayList<MEResult>();
			for (int i=0; i<size; i++) {
				MEResult evalR = new MEResult();
				evalR.readObject(dataInput);
				evaluationResult.add(evalR);
			}
		}
			
		dist = ACSerializationUtils.readObject(TargetCategoricalDistribute.class, dataInput);
					
		exist = dataInput.readBoolean();
		if ( exist ) {
			if ( growedNodes == null ) 
				growedNodes = new HashMap<Integer, RFTreeNode>();
			// Unlike the evaluation results, the node map is emptied before it is refilled, so
			// only the read nodes remain.
			growedNodes.clear();
			int size = dataInput.readInt();
			for (int i=0; i<size; i++) {
				int nodeID = dataInput.readInt();
				RFTreeNode node = new RFTreeNode();
				node.readObject(dataInput);
				growedNodes.put(nodeID, node);
			}
		}
		
		this.countStat = ACSerializationUtils.readObject(CountStatistics.class, dataInput);
		return this;
	}
	
	public List<MEResult> getEvaluationResult() {
		return evaluationResult;
	}

	public long getTotalCase() {
		return totalCase;
	}

	public void setTotalCase(long totalCase) {
		this.totalCase = totalCase;
	}

	public int getTreeID() {
		return treeID;
	}

	public void setTreeID(int treeID) {
		this.treeID = treeID;
	}

	public Map<Integer, RFTreeNode> getGrowedNodes() {
		return growedNodes;
	}
	
	public void setGrowedNodes(Map<Integer, RFTreeNode> growedNodes) {
		this.growedNodes = growedNodes;
	}
	
	/**
	 * Creates the map on first use. Adding a node id that already exists replaces the earlier
	 * node.
	 */
	public void addNode(int nodeID, RFTreeNode node) {
		if (this.growedNodes == null)
			this.growedNodes = new HashMap<Integer, RFTreeNode>();
		this.growedNodes.put(nodeID, node);
	}

	public TargetCategoricalDistribute getTargetDist() {
		return dist;
	}

	public void setTargetDist(TargetCategoricalDistribute dist) {
		this.dist = dist;
	}

	public CountStatistics getCountStat() {
		return countStat;
	}

	public void setCountStat(CountStatistics countStat) {
		this.countStat = countStat;
	}
	
}
