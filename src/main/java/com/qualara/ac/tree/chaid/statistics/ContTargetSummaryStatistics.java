package com.qualara.ac.tree.chaid.statistics;

import com.qualara.utilities.functional.Tuple3;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Summary statistics for a continuous target: for each (possibly merged) predictor category the
 * unweighted and the case-weighted count, mean and variance of the target. Variances are the
 * population form (divided by the count). Refer to {@link SummaryStatistics} for details.
 */
public class ContTargetSummaryStatistics extends SummaryStatistics {
	public @Override String copyright() { return "Copyright Sample Analytics Ltd. 2011"; }

	/** serial version UID */
	private static final long serialVersionUID = -5540941233512301277L;

	/** number of predictor categories the data is processed into */
	private int predictorNumberOfCats = 0;

	/**
	 * per predictor category: count, mean, variance, weighted count, weighted mean, weighted
	 * variance
	 */
	private List<double[]> stats = new ArrayList<double[]>();

	/** Creates an empty instance, filled by readObject. */
	public ContTargetSummaryStatistics() {
	}

	/**
	 * @param predictorNumberOfCats predictor categories, the missing value category included
	 */
	public ContTargetSummaryStatistics(final int predictorNumberOfCats) {
		this.predictorNumberOfCats = predictorNumberOfCats;
	}

	/**
	 * Pools two groups given by count, mean and population variance.
	 * @return count, mean and population variance of the union
	 */
	public static Tuple3<Double, Double, Double> addStatistics(final double n1, final double m1,
					final double v1, final double n2, final double m2, final double v2) {
		final double n = n1 + n2;
		if (n == 0.0) {
			return new Tuple3<Double, Double, Double>(0.0, 0.0, 0.0);
		}
		final double m = (n1 * m1 + n2 * m2) / n;
		final double d1 = m1 - m;
		final double d2 = m2 - m;
		final double v = (n1 * (v1 + d1 * d1) + n2 * (v2 + d2 * d2)) / n;
		return new Tuple3<Double, Double, Double>(n, m, v);
	}

	/** Pools b into a, both {count, mean, variance, weighted count, mean, variance}. */
	private static void add(final double[] a, final double[] b) {
		Tuple3<Double, Double, Double> t = addStatistics(a[0], a[1], a[2], b[0], b[1], b[2]);
		a[0] = t._1();
		a[1] = t._2();
		a[2] = t._3();
		t = addStatistics(a[3], a[4], a[5], b[3], b[4], b[5]);
		a[3] = t._1();
		a[4] = t._2();
		a[5] = t._3();
	}

	@Override
	public void prepareProcessData() {
		this.initialize(this.predictorNumberOfCats);
		this.stats = new ArrayList<double[]>();
		for (int i = 0; i < this.predictorNumberOfCats; i++) {
			this.stats.add(new double[6]);
		}
	}

	@Override
	public void processData(final int xIndex, final double y, final double weight,
					final double weightedYSq) {
		add(this.stats.get(xIndex), new double[] { 1.0, y, 0.0, weight, y, 0.0 });
	}

	@Override
	public void finalizeDataProcessExt() {
	}

	@Override
	public void merge(final SummaryStatistics other) {
		final ContTargetSummaryStatistics o = (ContTargetSummaryStatistics) other;
		for (int i = 0, s = this.stats.size(); i < s; i++) {
			add(this.stats.get(i), o.stats.get(i));
		}
	}

	@Override
	protected void mergePredictorCategoriesExt(final int catI, final int catJ) {
		add(this.stats.get(catI), this.stats.remove(catJ));
	}

	@Override
	protected void mergePredictorAllCategoriesExt(final List<List<Integer>> categoryIndexGroup) {
		final List<double[]> newStats = new ArrayList<double[]>();
		for (final List<Integer> group : categoryIndexGroup) {
			final double[] a = new double[6];
			for (final int i : group) {
				add(a, this.stats.get(i));
			}
			newStats.add(a);
		}
		this.stats = newStats;
	}

	@Override
	protected void splitMergedCategoryExtAddNew(
					final SummaryStatistics singleCategorySummaryStatistics,
					final List<Integer> categoryGroup, final int pos) {
		final ContTargetSummaryStatistics single = (ContTargetSummaryStatistics) singleCategorySummaryStatistics;
		final double[] a = new double[6];
		for (final int i : categoryGroup) {
			add(a, single.stats.get(i));
		}
		this.stats.add(pos, a);
	}

	@Override
	protected SummaryStatistics newIntanceExt(final List<Integer> predictorCategories) {
		final ContTargetSummaryStatistics s = new ContTargetSummaryStatistics(
						predictorCategories.size());
		for (final int i : predictorCategories) {
			s.stats.add(this.stats.get(i).clone());
		}
		return s;
	}

	@Override
	public boolean isCategoricalTarget() {
		return false;
	}

	@Override
	public long getCaseCount(final int categoryIndex) {
		return (long) this.stats.get(categoryIndex)[0];
	}

	public double getCount(final int x) {
		return this.stats.get(x)[0];
	}

	public double getMean(final int x) {
		return this.stats.get(x)[1];
	}

	public double getVariance(final int x) {
		return this.stats.get(x)[2];
	}

	public double getWeightedCount(final int x) {
		return this.stats.get(x)[3];
	}

	public double getWeightedMean(final int x) {
		return this.stats.get(x)[4];
	}

	public double getWeightedVariance(final int x) {
		return this.stats.get(x)[5];
	}

	@Override
	public void removeCategoryInfoExt(final int categoryIndex) {
		this.stats.remove(categoryIndex);
	}

	@Override
	protected void writeObjectExt(final DataOutput dataOutput) throws IOException {
		dataOutput.writeInt(this.predictorNumberOfCats);
		dataOutput.writeInt(this.stats.size());
		for (final double[] a : this.stats) {
			for (final double d : a) {
				dataOutput.writeDouble(d);
			}
		}
	}

	@Override
	protected void readObjectExt(final DataInput dataInput) throws IOException {
		this.predictorNumberOfCats = dataInput.readInt();
		final int n = dataInput.readInt();
		this.stats = new ArrayList<double[]>(n);
		for (int i = 0; i < n; i++) {
			final double[] a = new double[6];
			for (int k = 0; k < 6; k++) {
				a[k] = dataInput.readDouble();
			}
			this.stats.add(a);
		}
	}
}
