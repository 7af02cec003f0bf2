/*
 * Keeps, for each predictor category, a row of weighted target-category counts and an unweighted
 * case count, with both lists aligned by index through every change. After construction,
 * prepareProcessData allocates zero rows, processData adds one case at a time, and merge folds in
 * partial results that have the same layout. The merge, split and subset methods regroup rows as
 * categories are combined or separated, and the write and read methods store and restore this
 * state in one fixed order.
 */
package com.qualara.ac.tree.chaid.statistics;

import com.qualara.ac.acbase.ACSerializationUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Summary statistics for a categorical target: for each (possibly merged) predictor category the
 * case-weighted count of every target category and the unweighted case count. Refer to
 * {@link SummaryStatistics} for details.
 */
public class CatTargetSummaryStatistics extends SummaryStatistics {
	public @Override String copyright() { return "Copyright Sample Analytics Ltd. 2011"; }

	/** serial version UID */
	private static final long serialVersionUID = 2330372817465612345L;

	/** number of target categories */
	private int targetNumberOfCategories = 0;

	/** number of predictor categories the data is processed into */
	private int predictorNumberOfCats = 0;

	/** per predictor category: weighted count of each target category */
	private List<double[]> frequency = new ArrayList<double[]>();

	/** per predictor category: unweighted case count */
	private List<Long> caseCount = new ArrayList<Long>();

	/** Creates an empty instance, filled by readObject. */
	public CatTargetSummaryStatistics() {
	}

	/**
	 * @param predictorNumberOfCats predictor categories, the missing value category included
	 * @param targetNumberOfCategories target categories
	 */
	public CatTargetSummaryStatistics(final int predictorNumberOfCats,
					final int targetNumberOfCategories) {
		// Only the sizes are set here; both lists stay empty until prepareProcessData, so
		// processData before it fails on its list index.
		this.predictorNumberOfCats = predictorNumberOfCats;
		this.targetNumberOfCategories = targetNumberOfCategories;
	}

	@Override
	public void prepareProcessData() {
		// The lists are replaced rather than cleared, so counts from an earlier pass are dropped.
		this.initialize(this.predictorNumberOfCats);
		this.frequency = new ArrayList<double[]>();
		this.caseCount = new ArrayList<Long>();
		for (int i = 0; i < this.predictorNumberOfCats; i++) {
			this.frequency.add(new double[this.targetNumberOfCategories]);
			this.caseCount.add(0L);
		}
	}

	@Override
	public void processData(final int xIndex, final double y, final double weight,
					final double weightedYSq) {
		// The target value is used as a category index, so it must lie in
		// 0..targetNumberOfCategories-1. With weight 2.5 and y = 1, f[1] grows by 2.5, while the
		// case count grows by 1 whatever the weight.
		this.frequency.get(xIndex)[(int) y] += weight;
		this.caseCount.set(xIndex, this.caseCount.get(xIndex) + 1);
	}

	@Override
	public void finalizeDataProcessExt() {
	}

	@Override
	public void merge(final SummaryStatistics other) {
		// Walks this instance's rows by index, so the other instance needs at least as many rows
		// in the same order; a continuous-target instance fails the cast.
		final CatTargetSummaryStatistics o = (CatTargetSummaryStatistics) other;
		for (int i = 0, s = this.frequency.size(); i < s; i++) {
			add(this.frequency.get(i), o.frequency.get(i));
			this.caseCount.set(i, this.caseCount.get(i) + o.caseCount.get(i));
		}
	}

	/**
	 * Adds b into a in place, element by element; a's length sets the loop, so b must be at least
	 * as long.
	 */
	private static void add(final double[] a, final double[] b) {
		for (int k = 0; k < a.length; k++) {
			a[k] += b[k];
		}
	}

	@Override
	protected void mergePredictorCategoriesExt(final int catI, final int catJ) {
		// Row catJ is removed and added into row catI, so each list shrinks by one and later rows
		// move down one index; for example rows [a, b, c] merged with (0, 2) become [a+c, b].
		add(this.frequency.get(catI), this.frequency.remove(catJ));
		this.caseCount.set(catI, this.caseCount.get(catI) + this.caseCount.remove(catJ));
	}

	@Override
	protected void mergePredictorAllCategoriesExt(final List<List<Integer>> categoryIndexGroup) {
		// Builds fresh lists with one row per group, in group order. A category listed in no group
		// is dropped; for example, groups [[0, 2], [1]] over rows f0, f1, f2 give [f0+f2, f1].
		final List<double[]> newFrequency = new ArrayList<double[]>();
		final List<Long> newCaseCount = new ArrayList<Long>();
		for (final List<Integer> group : categoryIndexGroup) {
			final double[] f = new double[this.targetNumberOfCategories];
			long n = 0;
			for (final int i : group) {
				add(f, this.frequency.get(i));
				n += this.caseCount.get(i);
			}
			newFrequency.add(f);
			newCaseCount.add(n);
		}
		this.frequency = newFrequency;
		this.caseCount = newCaseCount;
	}

	@Override
	protected void splitMergedCategoryExtAddNew(
					final SummaryStatistics singleCategorySummaryStatistics,
					final List<Integer> categoryGroup, final int pos) {
		// Sums the single-category rows named in the group into one new row and inserts it at pos,
		// moving the row at pos and every later row up one index.
		final CatTargetSummaryStatistics single = (CatTargetSummaryStatistics) singleCategorySummaryStatistics;
		final double[] f = new double[this.targetNumberOfCategories];
		long n = 0;
		for (final int i : categoryGroup) {
			add(f, single.frequency.get(i));
			n += single.caseCount.get(i);
		}
		this.frequency.add(pos, f);
		this.caseCount.add(pos, n);
	}

	@Override
	protected SummaryStatistics newIntanceExt(final List<Integer> predictorCategories) {
		final CatTargetSummaryStatistics s = new CatTargetSummaryStatistics(
						predictorCategories.size(), this.targetNumberOfCategories);
		for (final int i : predictorCategories) {
			// Frequency rows are cloned, so later additions to the new instance leave this one
			// unchanged.
			s.frequency.add(this.frequency.get(i).clone());
			s.caseCount.add(this.caseCount.get(i));
		}
		return s;
	}

	@Override
	public boolean isCategoricalTarget() {
		return true;
	}

	@Override
	public long getCaseCount(final int categoryIndex) {
		return this.caseCount.get(categoryIndex);
	}

	/**
	 * @param categoryIndex predictor category
	 * @return weighted count of each target category in it
	 */
	public double[] getFrequency(final int categoryIndex) {
		// The live row is returned, not a copy, so writing to it changes these statistics.
		return this.frequency.get(categoryIndex);
	}

	public int getTargetNumberOfCategories() {
		return this.targetNumberOfCategories;
	}

	@Override
	public void removeCategoryInfoExt(final int categoryIndex) {
		// Both lists lose the same index, which keeps them aligned.
		this.frequency.remove(categoryIndex);
		this.caseCount.remove(categoryIndex);
	}

	@Override
	protected void writeObjectExt(final DataOutput dataOutput) throws IOException {
		// readObjectExt reads these fields in exactly this order, so a change here needs the same
		// change there.
		dataOutput.writeInt(this.targetNumberOfCategories);
		dataOutput.writeInt(this.predictorNumberOfCats);
		dataOutput.writeInt(this.frequency.size());
		for (int i = 0, s = this.frequency.size(); i < s; i++) {
			ACSerializationUtils.writeDoubleArray(this.frequency.get(i), dataOutput);
			dataOutput.writeLong(this.caseCount.get(i));
		}
	}

	@Override
	protected void readObjectExt(final DataInput dataInput) throws IOException {
		this.targetNumberOfCategories = dataInput.readInt();
		this.predictorNumberOfCats = dataInput.readInt();
		final int n = dataInput.readInt();
		this.frequency = new ArrayList<double[]>(n);
		this.caseCount = new ArrayList<Long>(n);
		for (int i = 0; i < n; i++) {
			this.frequency.add(ACSerializationUtils.readDoubleArray(dataInput));
			this.caseCount.add(dataInput.readLong());
		}
	}

	@Override
	public String toString() {
		final StringBuilder b = new StringBuilder("CatTargetSummaryStatistics [");
		for (int i = 0, s = this.frequency.size(); i < s; i++) {
			// Each row is labelled by the categoryInfo entry at the same index, so categoryInfo
			// must hold at least as many entries as there are rows.
			b.append(this.categoryInfo.get(i).getMergedCategoryIndex()).append('=')
							.append(java.util.Arrays.toString(this.frequency.get(i))).append(' ');
		}
		return b.append(']').toString();
	}
}
