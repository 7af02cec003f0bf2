package com.qualara.ac.descriptives.transformationrules;

import com.qualara.ac.acbase.serialization.ACSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Entity that contains all transformation rules for current variable
 */
public class VarTransformRules implements ACSerializable, Cloneable {
	private static final long serialVersionUID = -4115550211015480714L;
	/**
	 * One flat list of rules, not split by measurement unit; getUDPRules returns it as an
	 * ArrayList.
	 */
	private ArrayList<TransformRule> udpRules;
	/**
	 * Rules grouped by measurement unit index, the same Integer key that addBDPRule, getBDPRules
	 * and clearBDPRules take, so each unit keeps its own list.
	 */
	private HashMap<Integer, ArrayList<TransformRule>> bdpRules;

	public VarTransformRules() {
		throw new Error("Unresolved compilation problems: \n\tThe import com.qualara.ac.descriptives.i18n.Messages cannot be resolved\n\tMessages cannot be resolved to a variable\n");
	}

	public List<TransformRule> getSpecifiedRules(TransformType type) {
		throw new Error("Unresolved compilation problem: \n");
	}

	public void addUDPRule(TransformRule udpRule) {
		throw new Error("Unresolved compilation problem: \n");
	}

	public ArrayList<TransformRule> getUDPRules() {
		throw new Error("Unresolved compilation problem: \n");
	}

	public ArrayList<TransformRule> getBDPRules(Integer measurementUnitIndex) {
		throw new Error("Unresolved compilation problem: \n");
	}

	public void clearAllRules() {
		throw new Error("Unresolved compilation problem: \n");
	}

	public void clearUDPRules() {
		throw new Error("Unresolved compilation problem: \n");
	}

	public void addBDPRule(Integer measurementUnitIndex, TransformRule rule) {
		throw new Error("Unresolved compilation problem: \n");
	}

	public HashMap<Integer, ArrayList<TransformRule>> getBdpRules() {
		throw new Error("Unresolved compilation problem: \n");
	}

	public void clearBDPRules(Integer measurementUnitIndex) {
		throw new Error("Unresolved compilation problem: \n");
	}

	public boolean hasZeroInflation() {
		throw new Error("Unresolved compilation problem: \n");
	}

	@Override
	public VarTransformRules clone() {
		throw new Error("Unresolved compilation problem: \n\tMessages cannot be resolved to a variable\n");
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		throw new Error("Unresolved compilation problem: \n");
	}

	@Override
	public VarTransformRules readObject(DataInput in) throws IOException {
		throw new Error("Unresolved compilation problem: \n");
	}

	@Override
	public int hashCode() {
		throw new Error("Unresolved compilation problem: \n");
	}

	@Override
	public boolean equals(Object obj) {
		throw new Error("Unresolved compilation problem: \n");
	}

	@Override
	public String toString() {
		throw new Error("Unresolved compilation problem: \n");
	}

	private TransformRule createTransformRule(TransformType type) {
		throw new Error("Unresolved compilation problem: \n");
	}
}
