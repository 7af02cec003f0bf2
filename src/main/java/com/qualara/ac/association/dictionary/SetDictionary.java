package com.qualara.ac.association.dictionary;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.association.settings.AssociationAlgorithmSettings.RuleCriterion;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

/**
 * The itemsets found so far with their counts, and the rules made from them. The empty set holds
 * the number of transactions, so the measures of a rule come from the counts of the rule, its
 * antecedent and its consequent, which are all in the dictionary since every subset of a frequent
 * set is frequent.
 */
public class SetDictionary implements ACSerializable {
	public String copyright() {
		return "Copyright IBM Corp. 2011"; //$NON-NLS-1$
	}

	/** The largest set the dictionary takes; 0 for no limit. */
	protected int maxSetSize;
	/** Whether adding a set that is there already fails; otherwise its count is replaced. */
	protected boolean failOnDuplicate;
	protected HashMap<ItemSet, SetCounter> sets;
	/** The sets by size, made by buildLattice. */
	private transient Map<Integer, List<ItemSet>> lattice = null;

	public SetDictionary() {
		this(0, 16, false);
	}

	/**
	 * @param maxSetSize the largest set the dictionary takes, 0 for no limit
	 * @param dictSettings the initial capacity of the hash table
	 * @param failOnDuplicate whether adding a set that is there already fails
	 */
	public SetDictionary(int maxSetSize, int dictSettings, boolean failOnDuplicate) {
		this.maxSetSize = maxSetSize;
		this.failOnDuplicate = failOnDuplicate;
		sets = new HashMap<ItemSet, SetCounter>(dictSettings);
	}

	public void addSet(ItemSet set, SetCounter counter) throws DictionaryFailure {
		if (maxSetSize > 0 && set.length() > maxSetSize) {
			throw new DictionaryFailure("Set " + set + " is larger than " + maxSetSize);
		}
		if (failOnDuplicate && sets.containsKey(set)) {
			throw new DictionaryFailure("Set " + set + " is there already");
		}
		sets.put(set, counter);
		lattice = null;
	}

	/**
	 * Adds to the count of a set the dictionary holds.
	 * @return its counter, or null when the set is not there
	 */
	public SetCounter incrementCount(ItemSet set, int by) {
		SetCounter counter = sets.get(set);
		if (counter != null) {
			counter.increment(by);
		}
		return counter;
	}

	/** The count of a set; 0 when the set is not there. */
	public int getCount(ItemSet set) {
		SetCounter counter = sets.get(set);
		return counter == null ? 0 : counter.getCount();
	}

	/** The count of the set of one item. */
	public int getCount(int item) {
		return getCount(new ItemSet(item));
	}

	public int countSetsOfSize(int size) {
		int result = 0;
		for (ItemSet set : sets.keySet()) {
			if (set.length() == size) {
				result++;
			}
		}
		return result;
	}

	public Set<ItemSet> listSetsOfSize(int size) {
		Set<ItemSet> result = new HashSet<ItemSet>();
		for (ItemSet set : sets.keySet()) {
			if (set.length() == size) {
				result.add(set);
			}
		}
		return result;
	}

	/** The size of the largest set held. */
	public int getMaxSetSize() {
		int result = 0;
		for (ItemSet set : sets.keySet()) {
			result = Math.max(result, set.length());
		}
		return result;
	}

	/**
	 * Drops the sets of the given size counted fewer than minCount times.
	 */
	public void reduceDictionary(int level, int minCount) throws DictionaryFailure {
		if (maxSetSize > 0 && level > maxSetSize) {
			throw new DictionaryFailure("No sets of size " + level + " in this dictionary");
		}
		List<ItemSet> small = new ArrayList<ItemSet>();
		for (Map.Entry<ItemSet, SetCounter> entry : sets.entrySet()) {
			if (entry.getKey().length() == level && entry.getValue().getCount() < minCount) {
				small.add(entry.getKey());
			}
		}
		for (ItemSet set : small) {
			sets.remove(set);
		}
		lattice = null;
	}

	/**
	 * Groups the sets by size for making rules.
	 */
	public void buildLattice() {
		lattice = new TreeMap<Integer, List<ItemSet>>();
		for (ItemSet set : sets.keySet()) {
			List<ItemSet> level = lattice.get(set.length());
			if (level == null) {
				level = new ArrayList<ItemSet>();
				lattice.put(set.length(), level);
			}
			level.add(set);
		}
		for (List<ItemSet> level : lattice.values()) {
			Collections.sort(level);
		}
	}

	/**
	 * The rules made from the sets of one size; see getRulesSpecial.
	 */
	public Vector<AssociationRule> getRulesAtLevel(int level, double minConf, double minSupport, double minLift,
			ItemSet antSubset, ItemSet antSuperset, int antMinLen, int antMaxLen, double minAntSupport,
			ItemSet conSubset, ItemSet conSuperset, int conMinLen, int conMaxLen) {
		Vector<AssociationRule> rules = new Vector<AssociationRule>();
		if (lattice == null) {
			buildLattice();
		}
		List<ItemSet> sized = lattice.get(level);
		if (sized != null) {
			for (ItemSet set : sized) {
				addRules(set, rules, minConf, 1, minSupport, 1, minLift, antSubset, antSuperset, antMinLen, antMaxLen,
						minAntSupport, conSubset, conSuperset, conMinLen, conMaxLen);
			}
		}
		return rules;
	}

	/**
	 * The rules made from every set held: each split of a set into an antecedent of antMinLen to
	 * antMaxLen items and a consequent of conMinLen to conMaxLen items whose confidence, rule
	 * support, lift and antecedent support are within the bounds. An antecedent (consequent)
	 * must hold all items of antSubset (conSubset) and only items of antSuperset (conSuperset);
	 * a null set sets no condition.
	 * @param criterion the measure by which the best maxNRules rules are kept: "C" confidence,
	 *            "S" rule support, "L" lift, "A" antecedent support, "D" deployability; any
	 *            other keeps all rules
	 * @param sorted whether the rules kept stay in the order of that measure, rather than in the
	 *            order they were made
	 */
	public Vector<AssociationRule> getRulesSpecial(double minConf, double maxConf, double minSupport,
			double maxSupport, double minLift, String criterion, ItemSet antSubset, ItemSet antSuperset,
			int antMinLen, int antMaxLen, double minAntSupport, ItemSet conSubset, ItemSet conSuperset,
			int conMinLen, int conMaxLen, int maxNRules, boolean sorted) {
		Vector<AssociationRule> rules = new Vector<AssociationRule>();
		if (lattice == null) {
			buildLattice();
		}
		for (List<ItemSet> level : lattice.values()) {
			for (ItemSet set : level) {
				addRules(set, rules, minConf, maxConf, minSupport, maxSupport, minLift, antSubset, antSuperset,
						antMinLen, antMaxLen, minAntSupport, conSubset, conSuperset, conMinLen, conMaxLen);
			}
		}
		RuleCriterion crit = toCriterion(criterion);
		if (crit != null && rules.size() > maxNRules) {
			Vector<AssociationRule> best = sortAndFilterRules(rules, crit, maxNRules);
			if (!sorted) {
				rules.retainAll(best);
				best = rules;
			}
			rules = best;
		}
		return rules;
	}

	private static RuleCriterion toCriterion(String criterion) {
		switch (criterion == null ? "" : criterion) {
		case "C":
			return RuleCriterion.Confidence;
		case "S":
			return RuleCriterion.RuleSupport;
		case "L":
			return RuleCriterion.Lift;
		case "A":
			return RuleCriterion.AntSupport;
		case "D":
			return RuleCriterion.Deployability;
		default:
			return null;
		}
	}

	/**
	 * Adds the rules made from one set.
	 */
	private void addRules(ItemSet set, List<AssociationRule> rules, double minConf, double maxConf, double minSupport,
			double maxSupport, double minLift, ItemSet antSubset, ItemSet antSuperset, int antMinLen, int antMaxLen,
			double minAntSupport, ItemSet conSubset, ItemSet conSuperset, int conMinLen, int conMaxLen) {
		int n = getCount(new ItemSet());
		int ruleCount = getCount(set);
		int size = set.length();
		if (n <= 0 || size == 0 || size > 30) {
			return;
		}
		int[] items = set.getTheArray();
		// each bit pattern m picks the consequent items of one split
		for (int m = 1; m < (1 << size); m++) {
			int conLen = Integer.bitCount(m);
			int antLen = size - conLen;
			if (conLen < conMinLen || conLen > conMaxLen || antLen < antMinLen || antLen > antMaxLen) {
				continue;
			}
			int[] con = new int[conLen];
			int[] ant = new int[antLen];
			for (int i = 0, c = 0, a = 0; i < size; i++) {
				if ((m & (1 << i)) != 0) {
					con[c++] = items[i];
				} else {
					ant[a++] = items[i];
				}
			}
			ItemSet antecedent = new ItemSet(ant);
			ItemSet consequent = new ItemSet(con);
			if (!fits(antecedent, antSubset, antSuperset) || !fits(consequent, conSubset, conSuperset)) {
				continue;
			}
			AssociationRule rule = new AssociationRule();
			rule.setAntecedent(antecedent);
			rule.setConsequent(consequent);
			rule.computeAllMeasures(getCount(antecedent), getCount(consequent), ruleCount, n);
			if (rule.getConfidence() >= minConf && rule.getConfidence() <= maxConf && rule.getSupport() >= minSupport
					&& rule.getSupport() <= maxSupport && rule.getLift() >= minLift
					&& rule.getAntSupport() >= minAntSupport) {
				rules.add(rule);
			}
		}
	}

	private static boolean fits(ItemSet part, ItemSet subset, ItemSet superset) {
		return (subset == null || part.containsAll(subset)) && (superset == null || superset.containsAll(part));
	}

	/**
	 * The best maxNRules rules by the criterion, best first; ties go to the higher rule support,
	 * then the higher confidence.
	 */
	public static Vector<AssociationRule> sortAndFilterRules(Vector<AssociationRule> rules, RuleCriterion criterion,
			int maxNRules) {
		List<AssociationRule> sorted = new ArrayList<AssociationRule>(rules);
		Collections.sort(sorted, new Comparator<AssociationRule>() {
			@Override
			public int compare(AssociationRule r1, AssociationRule r2) {
				int result = Double.compare(measure(r2, criterion), measure(r1, criterion));
				if (result == 0) {
					result = Double.compare(r2.getSupport(), r1.getSupport());
				}
				return result != 0 ? result : Double.compare(r2.getConfidence(), r1.getConfidence());
			}
		});
		return new Vector<AssociationRule>(sorted.subList(0, Math.min(maxNRules, sorted.size())));
	}

	private static double measure(AssociationRule rule, RuleCriterion criterion) {
		switch (criterion == null ? RuleCriterion.Confidence : criterion) {
		case RuleSupport:
			return rule.getSupport();
		case Lift:
			return rule.getLift();
		case AntSupport:
			return rule.getAntSupport();
		case Deployability:
			return rule.getDeployability();
		default:
			return rule.getConfidence();
		}
	}

	public Object readObject(DataInput dataInput) throws IOException {
		maxSetSize = dataInput.readInt();
		failOnDuplicate = dataInput.readBoolean();
		int n = dataInput.readInt();
		sets = new HashMap<ItemSet, SetCounter>(Math.max(16, 2 * n));
		for (int i = 0; i < n; i++) {
			ItemSet set = (ItemSet) new ItemSet().readObject(dataInput);
			SetCounter counter = new SetDescriptor();
			counter.setCount(dataInput.readInt());
			sets.put(set, counter);
		}
		lattice = null;
		return this;
	}

	public void writeObject(DataOutput dataOutput) throws IOException {
		dataOutput.writeInt(maxSetSize);
		dataOutput.writeBoolean(failOnDuplicate);
		dataOutput.writeInt(sets.size());
		for (Map.Entry<ItemSet, SetCounter> entry : sets.entrySet()) {
			entry.getKey().writeObject(dataOutput);
			dataOutput.writeInt(entry.getValue().getCount());
		}
	}
}
