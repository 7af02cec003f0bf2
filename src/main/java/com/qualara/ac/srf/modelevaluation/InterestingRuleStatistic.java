package com.qualara.ac.srf.modelevaluation;

import com.qualara.ac.acbase.serialization.ACSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * How one node of one tree predicts the out-of-bag cases that reach it, against how the whole
 * forest predicts them: weighted counts of the cases, of those the node and the forest predict
 * right, and of those both get right or both get wrong.
 */
public class InterestingRuleStatistic implements ACSerializable {
	public String copyright() {
		return "Copyright Example Vendor 2011";
	}

	private int nTargetCategory;
	private double caseCount;
	private double nodeCorrect;
	private double modelCorrect;
	private double correctCaseWeightedCount;
	private double wrongCaseWeightedCount;

	public InterestingRuleStatistic() {
	}

	public InterestingRuleStatistic(int nTargetCategory) {
		this.nTargetCategory = nTargetCategory;
	}

	public void updateCasecount(double fw) {
		caseCount += fw;
	}

	public void updateNodePredictionAccuracy(double observed, double predicted, double fw) {
		if ((int) observed == (int) predicted) {
			nodeCorrect += fw;
		}
	}

	public void updateModelPredictionAccuracy(double observed, double predicted, double fw) {
		if ((int) observed == (int) predicted) {
			modelCorrect += fw;
		}
	}

	public double getCaseCount() {
		return caseCount;
	}

	public double getNodeAccuracy() {
		return caseCount > 0 ? nodeCorrect / caseCount : 0;
	}

	public double getModelAccuracy() {
		return caseCount > 0 ? modelCorrect / caseCount : 0;
	}

	/**
	 * @return the share of the cases on which node and forest agree that are right
	 */
	public double getInterestingIndex() {
		double both = correctCaseWeightedCount + wrongCaseWeightedCount;
		return both > 0 ? correctCaseWeightedCount / both : 0;
	}

	public double getCorrectCaseWeightedCount() {
		return correctCaseWeightedCount;
	}

	public void setCorrectCaseWeightedCount(double count) {
		this.correctCaseWeightedCount = count;
	}

	public double getWrongCaseWeightedCount() {
		return wrongCaseWeightedCount;
	}

	public void setWrongCaseWeightedCount(double count) {
		this.wrongCaseWeightedCount = count;
	}

	public void merge(InterestingRuleStatistic other) {
		caseCount += other.caseCount;
		nodeCorrect += other.nodeCorrect;
		modelCorrect += other.modelCorrect;
		correctCaseWeightedCount += other.correctCaseWeightedCount;
		wrongCaseWeightedCount += other.wrongCaseWeightedCount;
	}

	public void writeObject(DataOutput out) throws IOException {
		out.writeInt(nTargetCategory);
		out.writeDouble(caseCount);
		out.writeDouble(nodeCorrect);
		out.writeDouble(modelCorrect);
		out.writeDouble(correctCaseWeightedCount);
		out.writeDouble(wrongCaseWeightedCount);
	}

	public Object readObject(DataInput in) throws IOException {
		nTargetCategory = in.readInt();
		caseCount = in.readDouble();
		nodeCorrect = in.readDouble();
		modelCorrect = in.readDouble();
		correctCaseWeightedCount = in.readDouble();
		wrongCaseWeightedCount = in.readDouble();
		return this;
	}
}
