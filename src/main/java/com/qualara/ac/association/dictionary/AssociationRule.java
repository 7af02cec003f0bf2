package com.qualara.ac.association.dictionary;

import com.qualara.ac.acbase.ACSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A rule antecedent => consequent with its measures, each a share of the transactions or a ratio:
 * rule support (transactions with all items of the rule), antecedent support, confidence (rule
 * support / antecedent support), lift (confidence / consequent support) and deployability
 * (transactions with the antecedent but not the consequent).
 */
public class AssociationRule implements ACSerializable {
	public String copyright() {
		return "Copyright IBM Corp. 2011"; //$NON-NLS-1$
	}

	private ItemSet antecedent = new ItemSet();
	private ItemSet consequent = new ItemSet();
	private double support = 0;
	private double antSupport = 0;
	private double confidence = 0;
	private double lift = 0;
	private double deployability = 0;
	private int id = 0;

	/**
	 * Works out every measure from the weighted counts of the transactions that hold the
	 * antecedent, the consequent and the whole rule, out of nTransactions.
	 */
	public void computeAllMeasures(int antCount, int consCount, int ruleCount, int nTransactions) {
		double n = nTransactions;
		support = ruleCount / n;
		antSupport = antCount / n;
		confidence = antCount > 0 ? (double) ruleCount / antCount : 0;
		lift = consCount > 0 ? confidence / (consCount / n) : 0;
		deployability = (antCount - ruleCount) / n;
	}

	public ItemSet getAntecedent() {
		return antecedent;
	}

	public void setAntecedent(ItemSet antecedent) {
		this.antecedent = antecedent;
	}

	public ItemSet getConsequent() {
		return consequent;
	}

	public void setConsequent(ItemSet consequent) {
		this.consequent = consequent;
	}

	public double getSupport() {
		return support;
	}

	public double getAntSupport() {
		return antSupport;
	}

	public double getConfidence() {
		return confidence;
	}

	public double getLift() {
		return lift;
	}

	public double getDeployability() {
		return deployability;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	@Override
	public String toString() {
		return antecedent + " => " + consequent + " (support " + support + ", confidence " + confidence + ", lift "
				+ lift + ")";
	}

	public Object readObject(DataInput dataInput) throws IOException {
		antecedent = (ItemSet) new ItemSet().readObject(dataInput);
		consequent = (ItemSet) new ItemSet().readObject(dataInput);
		support = dataInput.readDouble();
		antSupport = dataInput.readDouble();
		confidence = dataInput.readDouble();
		lift = dataInput.readDouble();
		deployability = dataInput.readDouble();
		id = dataInput.readInt();
		return this;
	}

	public void writeObject(DataOutput dataOutput) throws IOException {
		antecedent.writeObject(dataOutput);
		consequent.writeObject(dataOutput);
		dataOutput.writeDouble(support);
		dataOutput.writeDouble(antSupport);
		dataOutput.writeDouble(confidence);
		dataOutput.writeDouble(lift);
		dataOutput.writeDouble(deployability);
		dataOutput.writeInt(id);
	}
}
