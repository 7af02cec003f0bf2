/*
 * Holds one rule: antecedent and consequent item sets, its measures and an id. computeAllMeasures
 * derives every measure from four counts. Its helpers read the confidence and support fields,
 * which it assigns before calling them. writeObject and readObject carry only the antecedent
 * (behind a presence flag), the consequent, confidence, support, lift and id in that order, so the
 * other measures stay -1 after a read.
 */
package com.qualara.ac.acpmml.model.associationmodel;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class AssociationRule implements ACSerializable {

	private static final long serialVersionUID = 1L;

	private ItemSet antecedent = null;
	private ItemSet consequent = null;

	/**
	 * The -1 values remain until a constructor, a setter or computeAllMeasures sets them.
	 */
	private double support = -1;
	private double confidence = -1;
	private double lift = -1;
	private double antSupport = -1;
	private double deployability = -1;
	private double priorConfidence = -1;
	private double confDifference = -1;
	private double confRatio = -1;
	private double informDifference = -1;
	private double normChiSquare = -1;

	private int id = -1;

	public AssociationRule(ItemSet antecedent_, ItemSet consequent_,
			double support_, double confidence_, double lift_) {
		antecedent = antecedent_;
		consequent = consequent_;
		support = support_;
		confidence = confidence_;
		lift = lift_;
	}

	public AssociationRule(ItemSet antecedent_, ItemSet consequent_) {
		antecedent = antecedent_;
		consequent = consequent_;
	}

	public AssociationRule() {
	}

	/**
	 * Example: antCount 40, consCount 50, ruleCount 20, transCount 100 give support 0.2,
	 * confidence 0.5, lift 20*100/(40*50) = 1.0, antSupport 0.4, deployability 0.2 and
	 * priorConfidence 0.5. The division is in double, so a zero count gives Infinity or NaN rather
	 * than an exception.
	 */
	public void computeAllMeasures(int antCount, int consCount, int ruleCount,
			int transCount) {
		support = (double) ruleCount / transCount;
		confidence = (double) ruleCount / antCount;
		lift = (double) ruleCount * transCount / ((double) antCount * consCount);
		antSupport = (double) antCount / transCount;
		deployability = antSupport - support;
		priorConfidence = (double) consCount / transCount;
		// These helpers read the confidence and support assigned above, so the order of these
		// steps matters.
		confDifference = getConfidenceDifference(consCount, transCount);
		confRatio = getConfidenceRatio(consCount, transCount);
		informDifference = getInformationDifference(antCount, consCount,
				ruleCount, transCount);
		normChiSquare = getNormalizedChiSquare(antCount, consCount, ruleCount,
				transCount);
	}

	public ItemSet getAntecedent() {
		return antecedent;
	}

	public ItemSet getConsequent() {
		return consequent;
	}

	public double getSupport() {
		return support;
	}

	public double getConfidence() {
		return confidence;
	}

	public double getLift() {
		return lift;
	}

	public void setAntecedent(ItemSet antecedent) {
		this.antecedent = antecedent;
	}

	public void setConsequent(ItemSet consequent) {
		this.consequent = consequent;
	}

	public void setSupport(double support) {
		this.support = support;
	}

	public void setConfidence(double confidence) {
		this.confidence = confidence;
	}

	public void setLift(double lift) {
		this.lift = lift;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		// An int flag written before the antecedent marks whether it is present; readObject treats
		// any positive flag as present.
		if (antecedent == null) {
			dataOutput.writeInt(0);
		} else {
			dataOutput.writeInt(1);
			antecedent.writeObject(dataOutput);
		}
		// A consequent is required. By the time this throws, the antecedent has already been
		// written.
		if (consequent == null) {
			throw new ACException(ACMessages.INTERNAL_ERROR);
		}
		else {
			consequent.writeObject(dataOutput);
		}
		// This field order must match readObject.
		dataOutput.writeDouble(confidence);
		dataOutput.writeDouble(support);
		dataOutput.writeDouble(lift);
		dataOutput.writeInt(id);
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		int indicator = dataInput.readInt();
		if (indicator > 0) {
			antecedent = new ItemSet();
			antecedent.readObject(dataInput);
		}
		// A new consequent ItemSet is always created, and the method returns this same object.
		consequent = new ItemSet();
		consequent.readObject(dataInput);
		confidence = dataInput.readDouble();
		support = dataInput.readDouble();
		lift = dataInput.readDouble();
		id = dataInput.readInt();
		return this;
	}

	/**
	 * compute Prior Confidence
	 */
	public double getPriorConfidence(double c, int n) {
		// n = 0 gives 1. computeAllMeasures computes this value inline instead of calling this
		// method.
		double result = 1;
		if (n != 0) {
			result = c / n;
		}
		return result;
	}

	/**
	 * compute Confidence Difference
	 */
	public double getConfidenceDifference(double c, int n) {
		double result = 0;
		if (n != 0) {
			// Uses the confidence field. Example: confidence 0.5 and c/n 0.3 give 0.2.
			result = Math.abs(confidence - c / n);
		}
		return result;
	}

	/**
	 * compute Confidence Ratio
	 */
	public double getConfidenceRatio(double c, int n) {
		double result = 1;
		if (n != 0) {
			double priorConfidence = c / n;
			// Example: prior 0.25 and confidence 0.5 give 1 - min(0.5, 2) = 0.5.
			result = 1 - Math.min(priorConfidence / confidence, confidence
					/ priorConfidence);
		}
		return result;
	}

	/**
	 * compute Information Difference
	 */
	public double getInformationDifference(double ac, double cc, double rc,
			int n) {
		// Uses this.support instead of rc/n, so support must already hold rc/n, as
		// computeAllMeasures ensures. Each extra term is added only when its probability is
		// positive, which keeps log away from zero. An infinite sum is returned as missing.
		double result = MissingValue.getMissing();
		if (n != 0 && ac != n && cc != n) {
			double a = ac / n;
			double c = cc / n;
			double r = this.support;
			result = r * Math.log(r / (a * c));
			if (a > r) {
				result += (a - r) * Math.log((a - r) / (a * (1 - c)));
			}
			if (c > r) {
				result += (c - r) * Math.log((c - r) / ((1 - a) * c));
			}
			if (1 > a + c - r) {
				result += (1 - a - c + r)
						* Math.log((1 - a - c + r) / ((1 - a) * (1 - c)));
			}
			result /= 0.693147181;
		}
		if (Double.isInfinite(result)) {
			result = MissingValue.getMissing();
		}
		return result;
	}

	/**
	 * compute Normalized Chi-Square
	 */
	public double getNormalizedChiSquare(double ac, double cc, double rc, int n) {
		// Returns missing when either count equals n, where the denominator would be zero.
		// Example: a 0.4, c 0.5, r 0.2 give (0.2-0.2)^2/... = 0.
		double result = MissingValue.getMissing();
		if (n != 0 && ac != n && cc != n) {
			double a = ac / n;
			double c = cc / n;
			double r = rc / n;
			result = (a * c - r) * (a * c - r) / (a * (1 - a) * c * (1 - c));
		}
		return result;
	}

	public double getAntSupport() {
		return antSupport;
	}

	public double getDeployability() {
		return deployability;
	}

	public double getPriorConfidence() {
		return priorConfidence;
	}

	public double getConfDifference() {
		return confDifference;
	}

	public double getConfRatio() {
		return confRatio;
	}

	public double getInformDifference() {
		return informDifference;
	}

	public double getNormChiSquare() {
		return normChiSquare;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

}
