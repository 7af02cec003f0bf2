package com.qualara.ac.srf.tree.split;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.srf.base.TargetCategoricalDistribute;
import com.qualara.ac.srf.settings.SRFSettings;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Chooses the split of one node among its candidate predictors. The cases of the node are added
 * to one {@link SplitStatistics} per candidate; then for each candidate the binary split of most
 * impurity decrease (Gini for a categorical target, squared error for a continuous one) whose
 * children both hold at least the minimum child size is found, and the best of those wins.
 * <p>
 * Continuous (binned) and ordinal predictors split into lower and upper bins. A nominal predictor
 * with at most optimalPartitionThreshold categories tries every two-way grouping of its
 * categories; one with more orders them by target mean (or share of the node's main category)
 * and splits that order. Out-of-bag ("bias") cases, when given, choose the predictor by the
 * impurity decrease each one's split gives on them.
 */
public class SplitVarSelectResult implements ACSerializable {
	public String copyright() {
		return "Copyright Example Ltd. 2011";
	}

	private int[] candidates;
	private int targetIndex;
	private boolean[] ordered;
	private SplitStatistics[] stats;
	private SplitStatistics[] biasStats;
	private transient SplitRule bestSplit;
	private transient SplitStatistics bestStatistics;

	public SplitVarSelectResult() {
	}

	public SplitVarSelectResult(VarList varList, SRFSettings settings, int[] candidates) {
		this.candidates = candidates;
		this.targetIndex = settings.getTargetFieldIndex();
		Variable target = varList.getVar(targetIndex);
		int nCat = target.isCategorical() ? target.getEncoder().getNumOfCategories() : 0;
		this.ordered = new boolean[candidates.length];
		this.stats = new SplitStatistics[candidates.length];
		for (int i = 0; i < candidates.length; i++) {
			Variable var = varList.getVar(candidates[i]);
			ordered[i] = !var.isCategorical() || var.isOrdinal();
			int nBins = var.getEncoder().getNumOfCategories();
			stats[i] = nCat > 0 ? new ClsSplitStatistics(nBins, nCat) : new RegSplitStatistics(nBins);
		}
	}

	/**
	 * Adds one case of the node.
	 * @param record encoded case, indexed like the variable list
	 * @param freq its weight
	 * @param isBias an out-of-bag case, used only to choose the predictor
	 */
	public void updateRecord(double[] record, double freq, boolean isBias) {
		SplitStatistics[] target = stats;
		if (isBias) {
			if (biasStats == null) {
				biasStats = new SplitStatistics[stats.length];
				for (int i = 0; i < stats.length; i++) {
					biasStats[i] = stats[i] instanceof ClsSplitStatistics ? new ClsSplitStatistics(
							stats[i].nBins, ((ClsSplitStatistics) stats[i]).getTargetCatFrequency().length)
							: new RegSplitStatistics(stats[i].nBins);
				}
			}
			target = biasStats;
		}
		double y = record[targetIndex];
		for (int i = 0; i < candidates.length; i++) {
			target[i].update((int) record[candidates[i]], y, freq);
		}
	}

	/**
	 * Adds the cases another part of the data gave the same node.
	 */
	public void merge(SplitVarSelectResult other) {
		for (int i = 0; i < stats.length; i++) {
			stats[i].merge(other.stats[i]);
		}
		if (other.biasStats != null) {
			if (biasStats == null) {
				biasStats = other.biasStats;
			} else {
				for (int i = 0; i < biasStats.length; i++) {
					biasStats[i].merge(other.biasStats[i]);
				}
			}
		}
	}

	/**
	 * Finds the best split once every case is in.
	 */
	public void updateFinish(SRFSettings settings, VarList varList, TargetCategoricalDistribute targetDist) {
		bestSplit = null;
		bestStatistics = stats.length > 0 ? stats[0] : null;
		double bestGain = 1e-12;
		for (int i = 0; i < candidates.length; i++) {
			SplitStatistics s = stats[i];
			List<Integer> all = range(0, s.nBins);
			double total = 0;
			for (int b : all) {
				total += s.getWeight(b);
			}
			double minChild = Math.max(settings.getMinChildNodeSize((long) total), 1e-9);
			List<List<Integer>> lefts = ordered[i] ? orderedSplits(s) : nominalSplits(s, settings);
			double parent = s.impurity(all);
			double varBest = 1e-12;
			List<Integer> varLeft = null;
			for (List<Integer> left : lefts) {
				List<Integer> right = complement(s, left, ordered[i]);
				double wl = weight(s, left);
				double wr = weight(s, right);
				if (wl < minChild || wr < minChild) {
					continue;
				}
				double gain = parent - s.impurity(left) - s.impurity(right);
				if (gain > varBest) {
					varBest = gain;
					varLeft = left;
				}
			}
			if (varLeft == null) {
				continue;
			}
			List<Integer> varRight = complement(s, varLeft, ordered[i]);
			double gain = varBest;
			if (biasStats != null) {
				SplitStatistics b = biasStats[i];
				gain = b.impurity(all) - b.impurity(varLeft) - b.impurity(complement(s, varLeft, true));
			}
			if (gain > bestGain) {
				bestGain = gain;
				bestStatistics = s;
				bestSplit = new SplitRule(candidates[i], varLeft, varRight,
						Math.round(weight(s, varLeft)), Math.round(weight(s, varRight)), varBest);
			}
		}
	}

	private static List<Integer> range(int from, int to) {
		List<Integer> l = new ArrayList<Integer>();
		for (int i = from; i < to; i++) {
			l.add(i);
		}
		return l;
	}

	private static double weight(SplitStatistics s, List<Integer> bins) {
		double w = 0;
		for (int b : bins) {
			w += s.getWeight(b);
		}
		return w;
	}

	/** left sides 0..k of an ordered predictor */
	private static List<List<Integer>> orderedSplits(SplitStatistics s) {
		List<List<Integer>> lefts = new ArrayList<List<Integer>>();
		for (int k = 0; k < s.nBins - 1; k++) {
			lefts.add(range(0, k + 1));
		}
		return lefts;
	}

	/** the other bins: all of them for an ordered predictor, the non-empty ones for a nominal one */
	private static List<Integer> complement(SplitStatistics s, List<Integer> left, boolean ordered) {
		List<Integer> right = new ArrayList<Integer>();
		for (int b = 0; b < s.nBins; b++) {
			if (!left.contains(b) && (ordered || s.getWeight(b) > 0)) {
				right.add(b);
			}
		}
		return right;
	}

	private static List<List<Integer>> nominalSplits(final SplitStatistics s, SRFSettings settings) {
		List<Integer> nonEmpty = new ArrayList<Integer>();
		for (int b = 0; b < s.nBins; b++) {
			if (s.getWeight(b) > 0) {
				nonEmpty.add(b);
			}
		}
		List<List<Integer>> lefts = new ArrayList<List<Integer>>();
		int m = nonEmpty.size();
		if (m < 2) {
			return lefts;
		}
		if (m <= settings.getOptimalPartitionThreshold()) {
			// Every grouping into two; the last category always goes right, so each comes once.
			for (int mask = 1; mask < (1 << (m - 1)); mask++) {
				List<Integer> left = new ArrayList<Integer>();
				for (int j = 0; j < m - 1; j++) {
					if ((mask & (1 << j)) != 0) {
						left.add(nonEmpty.get(j));
					}
				}
				lefts.add(left);
			}
		} else {
			Collections.sort(nonEmpty, new Comparator<Integer>() {
				public int compare(Integer a, Integer b) {
					return Double.compare(s.orderingValue(a), s.orderingValue(b));
				}
			});
			for (int k = 1; k < m; k++) {
				List<Integer> left = new ArrayList<Integer>(nonEmpty.subList(0, k));
				Collections.sort(left);
				lefts.add(left);
			}
		}
		return lefts;
	}

	/**
	 * @return the best split, null when no candidate splits the node
	 */
	public SplitRule getBestSplit() {
		return bestSplit;
	}

	/**
	 * @return the statistics of the node under the best split's predictor (any predictor when
	 * there is no split); their totals describe the node
	 */
	public SplitStatistics getBestStatistics() {
		return bestStatistics;
	}

	public void writeObject(DataOutput out) throws IOException {
		ACSerializationUtils.writeIntArray(candidates, out);
		out.writeInt(targetIndex);
		out.writeBoolean(stats.length > 0 && stats[0] instanceof ClsSplitStatistics);
		for (int i = 0; i < candidates.length; i++) {
			out.writeBoolean(ordered[i]);
			stats[i].writeObject(out);
		}
		out.writeBoolean(biasStats != null);
		if (biasStats != null) {
			for (SplitStatistics b : biasStats) {
				b.writeObject(out);
			}
		}
	}

	public Object readObject(DataInput in) throws IOException {
		candidates = ACSerializationUtils.readIntArray(in);
		targetIndex = in.readInt();
		boolean cls = in.readBoolean();
		ordered = new boolean[candidates.length];
		stats = new SplitStatistics[candidates.length];
		for (int i = 0; i < candidates.length; i++) {
			ordered[i] = in.readBoolean();
			stats[i] = cls ? new ClsSplitStatistics() : new RegSplitStatistics();
			stats[i].readObject(in);
		}
		if (in.readBoolean()) {
			biasStats = new SplitStatistics[candidates.length];
			for (int i = 0; i < candidates.length; i++) {
				biasStats[i] = cls ? new ClsSplitStatistics() : new RegSplitStatistics();
				biasStats[i].readObject(in);
			}
		}
		return this;
	}
}
