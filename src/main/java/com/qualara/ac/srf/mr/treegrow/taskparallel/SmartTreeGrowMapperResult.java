/*
 * Holds what one mapper returns: its trees, its evaluation results and its count statistics. These
 * are serialized in that order and read back in the same order, and readObject replaces all three
 * fields. The two-argument constructor leaves countStats null until setCountStats is called.
 */
package com.qualara.ac.srf.mr.treegrow.taskparallel;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.srf.base.CountStatistics;
import com.qualara.ac.srf.modelevaluation.MEResult;
import com.qualara.ac.srf.tree.RFTree;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

public class SmartTreeGrowMapperResult implements ACSerializable{

	public String copyright() {
		return "Copyright Example Vendor 2011";
	}

	private static final long serialVersionUID = 3307701520055973051L;
	
	private List<RFTree> trees;
	
	private List<MEResult> evaluations;
	
	private CountStatistics countStats;

	/**
	 * Leaves every field null, and readObject can complete such an instance because it assigns all
	 * three fields from the stream.
	 */
	public SmartTreeGrowMapperResult(){
		
	}
	/**
	 * Stores both lists by reference and does not set countStats.
	 */
	public SmartTreeGrowMapperResult(List<RFTree> trees, List<MEResult> evaluations){
		this.trees = trees;
		this.evaluations = evaluations;
	}

	/**
	 * The order of these three writes must match the three reads in readObject, or the fields
	 * would be decoded from the wrong part of the stream.
	 */
	public void writeObject(DataOutput dataOutput) throws IOException {
		
		ACSerializationUtils.writeObjectList(RFTree.class, trees, dataOutput);
		ACSerializationUtils.writeObjectList(MEResult.class, evaluations, dataOutput);
		ACSerializationUtils.writeObject(CountStatistics.class, countStats, dataOutput);
	}

	@SuppressWarnings("unchecked")
	public Object readObject(DataInput dataInput) throws IOException {
				
		trees = (List<RFTree>) ACSerializationUtils.readObjectArrayList(RFTree.class, dataInput);
		evaluations = (List<MEResult>)ACSerializationUtils.readObjectArrayList(MEResult.class, dataInput);
		countStats = ACSerializationUtils.readObject(CountStatistics.class, dataInput);
		return this;
	}

	public List<RFTree> getTrees() {
		return trees;
	}

	public void setTrees(List<RFTree> trees) {
		this.trees = trees;
	}

	public List<MEResult> getEvaluations() {
		return evaluations;
	}

	public void setEvaluations(List<MEResult> evaluations) {
		this.evaluations = evaluations;
	}

	public CountStatistics getCountStats() {
		return countStats;
	}

	public void setCountStats(CountStatistics countStats) {
		this.countStats = countStats;
	}
	
}
