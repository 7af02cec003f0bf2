/*
 * Holds the transformation rules for one variable in two groups: a plain list, and lists keyed by
 * measurement unit index. Callers add, query and clear rules through the add, get and clear
 * methods, and getSpecifiedRules merges both groups for one type. Serialization covers the plain
 * list only: writeObject emits a count, then each rule's type name and fields. readObject rebuilds
 * this instance in place from that stream and returns it.
 */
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
	 * Insertion order is kept; this is the only group hasZeroInflation checks and the only one
	 * serialized.
	 */
	private ArrayList<TransformRule> udpRules;
	/**
	 * A key exists only after addBDPRule creates its list; clearBDPRules drops the key itself.
	 */
	private HashMap<Integer, ArrayList<TransformRule>> bdpRules;

	public VarTransformRules() {
		udpRules = new ArrayList<TransformRule>();
		bdpRules = new HashMap<Integer, ArrayList<TransformRule>>();
	}

	public List<TransformRule> getSpecifiedRules(TransformType type) {
		// UDP rules of the type first, then BDP rules of the type in unit order.
		List<TransformRule> result = new ArrayList<TransformRule>();
		for (TransformRule rule : udpRules) {
			if (rule.getType() == type) {
				result.add(rule);
			}
		}
		// Sorting the keys fixes the output order regardless of HashMap order, e.g. units 3 and 1
		// yield unit 1's rules before unit 3's.
		for (Integer unit : new java.util.TreeSet<Integer>(bdpRules.keySet())) {
			for (TransformRule rule : bdpRules.get(unit)) {
				if (rule.getType() == type) {
					result.add(rule);
				}
			}
		}
		return result;
	}

	public void addUDPRule(TransformRule udpRule) {
		udpRules.add(udpRule);
	}

	/**
	 * The live list is returned, so caller changes alter this object.
	 */
	public ArrayList<TransformRule> getUDPRules() {
		return udpRules;
	}

	public ArrayList<TransformRule> getBDPRules(Integer measurementUnitIndex) {
		// Yields null, not an empty list, for a unit with no rules.
		return bdpRules.get(measurementUnitIndex);
	}

	public void clearAllRules() {
		udpRules.clear();
		bdpRules.clear();
	}

	public void clearUDPRules() {
		udpRules.clear();
	}

	public void addBDPRule(Integer measurementUnitIndex, TransformRule rule) {
		// The unit's list is made on its first rule, so getBDPRules stays null until then.
		ArrayList<TransformRule> rules = bdpRules.get(measurementUnitIndex);
		if (rules == null) {
			rules = new ArrayList<TransformRule>();
			bdpRules.put(measurementUnitIndex, rules);
		}
		rules.add(rule);
	}

	public HashMap<Integer, ArrayList<TransformRule>> getBdpRules() {
		return bdpRules;
	}

	public void clearBDPRules(Integer measurementUnitIndex) {
		bdpRules.remove(measurementUnitIndex);
	}

	public boolean hasZeroInflation() {
		for (TransformRule rule : udpRules) {
			// A ZERO_INFLATION rule stored under a unit is not seen here.
			if (rule.getType() == TransformType.ZERO_INFLATION) {
				return true;
			}
		}
		return false;
	}

	@Override
	public VarTransformRules clone() {
		// The lists are copied; the rules themselves are shared, since rules are not changed once
		// made.
		VarTransformRules result = new VarTransformRules();
		result.udpRules.addAll(udpRules);
		for (java.util.Map.Entry<Integer, ArrayList<TransformRule>> entry : bdpRules.entrySet()) {
			// Each unit list is copied so adding to one object's unit leaves the other's
			// unchanged.
			result.bdpRules.put(entry.getKey(), new ArrayList<TransformRule>(entry.getValue()));
		}
		return result;
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		// Only the UDP rules travel: the BDP rules are made by the director after the last pass
		// and stay with it. Each rule is written as its type name and its own fields.
		out.writeInt(udpRules.size());
		for (TransformRule rule : udpRules) {
			out.writeUTF(rule.getType().toString());
			rule.writeObject(out);
		}
	}

	@Override
	public VarTransformRules readObject(DataInput in) throws IOException {
		// Fresh collections drop any earlier rules, so after a round trip the unit-keyed rules are
		// empty and equals fails against a writer that had some.
		udpRules = new ArrayList<TransformRule>();
		bdpRules = new HashMap<Integer, ArrayList<TransformRule>>();
		int size = in.readInt();
		// A negative count can only come from a bad stream, so reading stops before the loop.
		if (size < 0) {
			throw new IOException("Invalid size: " + size);
		}
		for (int i = 0; i < size; i++) {
			// The name must be one written by toString in writeObject; a null type is rejected in
			// createTransformRule.
			TransformType type = TransformType.fromString(in.readUTF());
			TransformRule rule = createTransformRule(type);
			rule.readObject(in);
			udpRules.add(rule);
		}
		return this;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((bdpRules == null) ? 0 : bdpRules.hashCode());
		result = prime * result + ((udpRules == null) ? 0 : udpRules.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		VarTransformRules other = (VarTransformRules) obj;
		return udpRules.equals(other.udpRules) && bdpRules.equals(other.bdpRules);
	}

	@Override
	public String toString() {
		return "VarTransformRules [udpRules=" + udpRules + ", bdpRules=" + bdpRules + "]";
	}

	/**
	 * Gives an empty rule that then reads its own fields; a type with no case fails to read even
	 * though writeObject accepts it.
	 */
	private TransformRule createTransformRule(TransformType type) throws IOException {
		if (type == null) {
			throw new IOException("Unknown transformation rule type");
		}
		switch (type) {
		case ZERO_INFLATION:
			return new ZeroInflationRule();
		case DATE_TIME:
			return new DateTimeRule();
		case OUTLIER:
			return new OutlierRule();
		case TRIM:
			return new TrimBlankRule();
		case SUPERVISED_MERGE:
			return new SupervisedMergeRule();
		case EQUAL_FREQUENCY_BINNING:
			return new BinningRule();
		case MISSING_IMPUTING:
			return new MissingImputingRule();
		default:
			throw new IOException("Transformation rule type " + type + " cannot be read");
		}
	}
}
