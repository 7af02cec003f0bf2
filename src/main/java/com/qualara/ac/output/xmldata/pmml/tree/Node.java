/*
 * Represents one node of a decision tree together with its id, score, record count, predicate,
 * score distributions, gain and impurity. Child nodes in nodeList make the structure recursive.
 * The only derived value is getMaxRecordCount, which scans the score distributions for their
 * largest record count.
 */
package com.qualara.ac.output.xmldata.pmml.tree;

import com.qualara.ac.output.xmldata.copyright.Copyright;
import com.qualara.ac.output.xmlhelper.annotation.ChoicePath;

import java.util.List;

@Copyright
public class Node
{
    private String id;
	private String score;
	private Double recordCount;
	private PREDICATE predicate;
	private List<ScoreDistribution> scoreDistributionList;
	private List<Node> nodeList;
	private Double gainValue;
	private Double impurityValue;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	
	public String getScore()
	{
		return score;
	}

	public void setScore(String score)
	{
		this.score = score;
	}
	
	public void setGainValue(Double gainValue) {
		this.gainValue = gainValue;
	}
	
	public Double getGainValue() {
		return this.gainValue;
	}
	
	public Double getImpurityValue() {
		return this.impurityValue;
	}
	
	public void setImpurityValue(Double impurityValue) {
		this.impurityValue = impurityValue;
	}

	public Double getRecordCount()
	{
		return recordCount;
	}

	public void setRecordCount(Double recordCount)
	{
		this.recordCount = recordCount;
	}

	public PREDICATE getPredicate()
	{
		return predicate;
	}

	/**
	 * The xpaths and subClasses arrays are listed in matching order. When a predicate type is
	 * added, both arrays need an entry at the same position.
	 */
	@ChoicePath(xpaths = {"True","False","SimplePredicate","CompoundPredicate","SimpleSetPredicate"},
				subClasses = {True.class,False.class,SimplePredicate.class,CompoundPredicate.class,SimpleSetPredicate.class})
	public void setPredicate(PREDICATE predicate)
	{
		this.predicate = predicate;
	}

	public List<ScoreDistribution> getScoreDistributionList()
	{
		return scoreDistributionList;
	}

	public void setScoreDistributionList(List<ScoreDistribution> scoreDistributionList)
	{
		this.scoreDistributionList = scoreDistributionList;
	}

	public List<Node> getNodeList()
	{
		return nodeList;
	}

	public void setNodeList(List<Node> nodeList)
	{
		this.nodeList = nodeList;
	}
	
	/**
	 * NaN stands for "no usable count". It is returned when the list is null or empty, or when no
	 * count is above zero, since max starts at -1. For example, counts 3, 7 and 5 give 7.0, while
	 * counts that are all 0 give NaN.
	 */
	public Double getMaxRecordCount() {
		Double val = Double.NaN;
		if (scoreDistributionList != null && !scoreDistributionList.isEmpty()) {
			double max = -1.0;
			for (ScoreDistribution sd : scoreDistributionList) {
				if (sd.getRecordCount() > max) {
					max = sd.getRecordCount();
				}
			}
			if (max > 0) {
				val = max;
			}
		}
		return val;
	}
}
