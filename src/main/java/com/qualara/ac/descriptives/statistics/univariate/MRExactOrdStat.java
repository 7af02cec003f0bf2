/*
 * Takes the approximate order statistics from an earlier pass (a ScaOrdStat) and runs a second
 * pass that computes them exactly. It re-accumulates a cleared copy of the bin list when that list
 * was not exact. It also collects values in percentile bins, one bin per approximate percentile
 * interval. update routes each value into the bin list and into the percentile bin found by a
 * binary search on upper bounds, and merge folds map-side instances together. getDerivedStatistics
 * then walks the percentile bins in ascending order, accumulating weight to fix exact percentile
 * values and the interquartile mean. Only binList and percentileBinList are serialized, so
 * getDerivedStatistics must run on an instance built by the two-argument constructor, which holds
 * ordStat, totalWeight and percentileList.
 */
package com.qualara.ac.descriptives.statistics.univariate;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acbase.efbining.ArrScaBinList;
import com.qualara.ac.acbase.efbining.Percentile;
import com.qualara.ac.acbase.efbining.PercentileList;
import com.qualara.ac.acbase.efbining.ScaBin;
import com.qualara.ac.acbase.efbining.ScaBinList;
import com.qualara.ac.acbase.efbining.ScaBinListFactory;
import com.qualara.ac.acbase.tuple.Tuple3;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.descriptives.base.DESerializationUtils;
import com.qualara.ac.descriptives.settings.OrdStatSettings;
import com.qualara.ac.descriptives.statistics.MRUnivariateStatistics;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class MRExactOrdStat implements MRUnivariateStatistics, ACSerializable {

	public String copyright() {
	      return "Copyright Example Corp. 2011";
	}
	
	private static final long serialVersionUID = -4030596529571392256L;

	/**
	 * Cleared copy of the first-pass bins being filled again; null when the first-pass list was
	 * already exact, and the result then reuses ordStat.binList.
	 */
	ScaBinList binList;
	/**
	 * Disjoint bins covering the approximate percentile intervals, kept in ascending order so
	 * update can binary-search them and computePercentiles can accumulate weight in sequence.
	 */
	PercentileBinList percentileBinList;

	/**
	 * The transient fields are not written by writeObject and are set only by the two-argument
	 * constructor.
	 */
	transient OrdStatSettings ordSettings;
	transient boolean isComputeExactBinList;
	transient boolean isComputeExactInterQuartMean;
	transient double totalWeight;
	transient ScaOrdStat ordStat;
	transient InterQuartMean interQuartMean;
	/**
	 * Target percentiles with only their percentage set; computePercentiles fills in value, lower
	 * and upper.
	 */
	transient PercentileList percentileList;

	public MRExactOrdStat() {
	}

	public MRExactOrdStat(OrdStatSettings settings, ScaOrdStat ordStat) {
		this.ordSettings = settings;
		this.ordStat = ordStat;
		if (ordStat != null) {
			this.totalWeight = ordStat.getTotalWeight();
			// An exact first-pass bin list needs no second pass, so update skips it.
			if (ordStat.getBinList().isExact()) {
				this.isComputeExactBinList = false;
				this.binList = null;
			} else {
				this.isComputeExactBinList = true;
				// The clone is marked exact and each of its bins is reset, so the update calls of
				// this pass rebuild its weights and means from zero.
				this.binList = ((ArrScaBinList)ordStat.getBinList()).clone();
				((ArrScaBinList)binList).isExact = true;
				for (ScaBin bin : binList) {
					bin.resetWeightMean();
				}
			}

			final PercentileList perctList = ordStat.getPercentileList();
			PercentileList apprPerctList = perctList.getApprPercentiles();
			Tuple3<Percentile, Percentile, Percentile> quartiles = perctList.getQuartiles();
			// The interquartile mean is recomputed if either quartile is only approximate; an
			// exact quartile is then added as a target so its interval is also covered by a
			// percentile bin.
			this.isComputeExactInterQuartMean = !quartiles.first.isExact() || !quartiles.third.isExact();
			if (isComputeExactInterQuartMean) {
				this.interQuartMean = new InterQuartMean();
				if (quartiles.first.isExact()) {
					apprPerctList.add(quartiles.first);
				}
				if (quartiles.third.isExact()) {
					apprPerctList.add(quartiles.third);
				}
			}
			// Sorting puts the percentages in order, which both the copy below and the single
			// forward scan in computePercentiles depend on.
			apprPerctList.sort();
		
			// Save percentile exact value 
			this.percentileList = new PercentileList(apprPerctList.size());
			for (Percentile perct : apprPerctList) {
				percentileList.add(new Percentile(perct.getPercentage()));
			}
			
			// Construct percentile bin list
			apprPerctList.mergeOverlappedPercentiles();
			this.percentileBinList = new PercentileBinList(apprPerctList.size());
			for (Percentile perct : apprPerctList) {
				// Each bin gets the two distinct-value limits from the settings.
				PercentileBin perctBin = new PercentileBin(perct.getLower(), perct.getUpper(), 
						ordSettings.getMaxNumOfDistinctValuesInMap(), ordSettings.getMaxNumOfDistinctValuesInRed());
				percentileBinList.add(perctBin);			
			}
		}
	}

	@Override
	public void update(double value, double weight) {
		// Missing values are ignored; totalWeight comes from the first pass, not from these
		// updates.
		if (!MissingValue.isMissing(value)) {
			if (isComputeExactBinList) {
				binList.update(value, weight);
			}

			// find the first percentile bin whose upper bound is not below the value
			int insertPos = Collections.binarySearch(percentileBinList, 
					new PercentileBin(value, value, 0, 0), new Comparator<PercentileBin>() {
						@Override
						public int compare(PercentileBin o1, PercentileBin o2) {
							return Double.compare(o1.getUpper(), o2.getUpper());
						}
					});
			if (insertPos < 0) {
				insertPos = -insertPos - 1;
			}
			if (insertPos >= 0 && insertPos < percentileBinList.size()) {
				percentileBinList.get(insertPos).update(value, weight);			
			}
		}
	}
	
	@Override
	public void merge(MRUnivariateStatistics other) {
		MRExactOrdStat stat = (MRExactOrdStat)other;
		// binList.merge returns false when the other map's bin list has a different size, which is
		// reported as an internal error.
		if (isComputeExactBinList && !binList.merge(stat.binList)) {
			throw new ACException("The size of bin list in each map is not same", ACMessages.INTERNAL_ERROR, new Object[0]);
		}
		percentileBinList.merge(stat.percentileBinList);
	}
	
	@Override
	public void merge(List<? extends MRUnivariateStatistics> mapResults) {
		for (MRUnivariateStatistics mapResult : mapResults) {	
			merge(mapResult);
		}
	}

	@Override
	public ScaOrdStat getDerivedStatistics() {
		
		// compute the exact percentiles from the percentile bins
		computePercentiles();
		
		// Parts that needed no recomputation are taken from the first-pass ordStat.
		ScaOrdStat result = new ScaOrdStat();
		result.binList = binList != null ? binList : ordStat.binList;
		result.interQuartMean = interQuartMean != null ? interQuartMean : ordStat.interQuartMean;
		
		// percentileList itself is handed to the result and extended with the first-pass exact
		// percentiles; duplicates are removed before the interquartile range is read from it.
		result.percentileList = percentileList;
		result.percentileList.addAll(ordStat.percentileList.getExactPercentiles());
		result.percentileList.removeRepeatedPercentiles();
		result.interQuartRange = result.percentileList.getInterQuartRange();
		result.totalWeight = totalWeight;
		
		return result;
	}

	@Override
	public void writeObject(DataOutput output) throws IOException {
		// readObject reads these two fields back in the same order.
		DESerializationUtils.writeScaBinList(binList, output);
		ACSerializationUtils.writeObject(PercentileBinList.class, percentileBinList, output);
	}

	@Override
	public MRExactOrdStat readObject(DataInput input) throws IOException {
		binList = DESerializationUtils.readScaBinList(input, new ScaBinListFactory());
		percentileBinList = ACSerializationUtils.readObject(PercentileBinList.class, input);
		return this;
	}

	/**
	 * hashCode and equals cover only the two serialized fields.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((binList == null) ? 0 : binList.hashCode());
		result = prime
				* result
				+ ((percentileBinList == null) ? 0 : percentileBinList.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MRExactOrdStat other = (MRExactOrdStat) obj;
		if (binList == null) {
			if (other.binList != null)
				return false;
		} else if (!binList.equals(other.binList))
			return false;
		if (percentileBinList == null) {
			if (other.percentileBinList != null)
				return false;
		} else if (!percentileBinList.equals(other.percentileBinList))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "MRExactOrdStat [binList=" + binList + ", percentileBinList="
				+ percentileBinList + "]";
	}
	
	/**
	 * Scans the bins in ascending order with one running weight. A target of percentage p is
	 * reached once accumWeight >= p * totalWeight. For example, with totalWeight 100 and p 0.5,
	 * values 3 (weight 30) then 4 (weight 25) give running weights of 30 and then 55, so the
	 * median is 4. The while loops let several targets land on the same point, and curPercIndex
	 * carries over from one bin to the next.
	 */
	private void computePercentiles() {
		double accumWeight = 0;
		int curPercIndex = 0, k;
		int NBins;
		double lower, upper;
		
		for (PercentileBin perctBin : percentileBinList) {
			// The bin's lower weight is added first, as one lump with its mean, before the bin's
			// own values.
			accumWeight += perctBin.getLowerWeight();
			computeInterQuartMean(accumWeight, perctBin.getLowerMean(), perctBin.getLowerWeight());

			if (!perctBin.isBinned()) {
				// In an unbinned bin, distinct values are visited in sorted order, and a target
				// reached here gets an exact value with lower equal to upper.
				for (Map.Entry<Double, Double> entry : perctBin.getSortedDistinctValues()) {

					accumWeight += entry.getValue();

					while (((curPercIndex < percentileList.size()) &&
							(accumWeight >= percentileList.get(curPercIndex).percentage * totalWeight))) {
						percentileList.get(curPercIndex).value = entry.getKey();
						percentileList.get(curPercIndex).lower = entry.getKey();
						percentileList.get(curPercIndex).upper = entry.getKey();
						curPercIndex++;
					}
					computeInterQuartMean(accumWeight, entry.getKey(), entry.getValue());
				}
			} else {
				// In a binned bin, the interval is split into NBins equal widths. For example,
				// lower 0, upper 10 and NBins 5 give [4, 6] at k 2, and a target reached there
				// gets those bounds and that sub-bin's mean.
				double[] binnedMeans = perctBin.getBinnedMeans();
				double[] binnedWeights = perctBin.getBinnedWeights();
				NBins = binnedMeans.length;
				for (k = 0; k < NBins; k++) {
					accumWeight += binnedWeights[k];
					
					lower = perctBin.getLower() + k * (perctBin.getUpper() - perctBin.getLower()) / NBins;
					upper = perctBin.getLower() + (k + 1) * (perctBin.getUpper() - perctBin.getLower()) / NBins;
					
					while (((curPercIndex < percentileList.size()) &&
							(accumWeight >= percentileList.get(curPercIndex).getPercentage() * totalWeight))) {
						percentileList.get(curPercIndex).lower = lower;
						percentileList.get(curPercIndex).upper = upper;
						percentileList.get(curPercIndex).value = binnedMeans[k];
						curPercIndex++;
					}
					computeInterQuartMean(accumWeight, binnedMeans[k], binnedWeights[k]);
				}
			}
		}
	}
	
	/**
	 * A chunk counts toward the interquartile mean with its whole weight when the running weight
	 * after adding it lies in (0.25T, 0.75T]. For example, with T 100, running weights of 30 and
	 * 75 count, while 25 and 80 do not.
	 */
	private void computeInterQuartMean(double accumWeight, double value, double weight) {
		if (isComputeExactInterQuartMean &&
				(accumWeight > 0.25 * totalWeight) &&
				(accumWeight <= 0.75 * totalWeight)) {
			interQuartMean.update(value, weight);
		}
	}
}
