package com.qualara.ac.tree.chaid.reducer.merger.math;

import com.qualara.ac.tree.chaid.parameter.Settings;
import com.qualara.ac.tree.chaid.parameter.type.ChiSquareType;
import com.qualara.ac.tree.chaid.statistics.CatTargetSummaryStatistics;
import com.qualara.ac.tree.chaid.statistics.ContTargetSummaryStatistics;
import com.qualara.ac.tree.chaid.statistics.SummaryStatistics;
import com.qualara.ac.tree.chaid.tree.PValue;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.special.Beta;
import org.apache.commons.math3.special.Gamma;

/**
 * Tests whether the target differs between predictor categories: the Pearson or likelihood-ratio
 * chi-square test of independence for a categorical target, the F test of equal means for a
 * continuous one. The effect size is Cramer's V, or eta squared for the F test.
 */
public class PValueCalculator {
	public String copyright() {
		return "Copyright Sample Vendor 2011";
	}

	private final Settings setting;

	public PValueCalculator(Settings setting) {
		this.setting = setting;
	}

	/**
	 * Tests some categories of the statistics against each other.
	 * @param categories the categories to compare
	 * @param stats summary statistics
	 * @param isPValue unused: the p-value and the effect size are both computed
	 * @return the test result
	 */
	public PValue calculate(List<Integer> categories, SummaryStatistics stats, boolean isPValue) {
		return stats.isCategoricalTarget() ? chiSquare((CatTargetSummaryStatistics) stats,
				categories) : fTest((ContTargetSummaryStatistics) stats, categories);
	}

	/**
	 * Tests all categories of the statistics against each other.
	 * @param stats summary statistics
	 * @param needCalculatePValue unused: the p-value and the effect size are both computed
	 * @return the test result
	 */
	public PValue calculate(SummaryStatistics stats, boolean needCalculatePValue) {
		List<Integer> all = new ArrayList<Integer>();
		for (int i = 0, n = stats.getPredictorNumberOfCategories(); i < n; i++)
			all.add(i);
		return calculate(all, stats, needCalculatePValue);
	}

	private PValue chiSquare(CatTargetSummaryStatistics stats, List<Integer> categories) {
		int c = stats.getTargetNumberOfCategories();
		double[] colTotal = new double[c];
		List<double[]> rows = new ArrayList<double[]>();
		List<Double> rowTotal = new ArrayList<Double>();
		double n = 0;
		for (int i : categories) {
			double[] f = stats.getFrequency(i);
			double t = 0;
			for (int k = 0; k < c; k++) {
				colTotal[k] += f[k];
				t += f[k];
			}
			// Empty rows and columns take no part in the test.
			if (t > 0) {
				rows.add(f);
				rowTotal.add(t);
				n += t;
			}
		}
		int cols = 0;
		for (double t : colTotal)
			if (t > 0)
				cols++;
		int df = (rows.size() - 1) * (cols - 1);
		if (df <= 0)
			return new PValue(1.0, 0.0, 0.0, 0, 0);
		boolean pearson = setting.getChiSquareType() != ChiSquareType.likelihood;
		double x2 = 0;
		for (int r = 0; r < rows.size(); r++) {
			for (int k = 0; k < c; k++) {
				if (colTotal[k] <= 0)
					continue;
				double o = rows.get(r)[k];
				double e = rowTotal.get(r) * colTotal[k] / n;
				if (pearson)
					x2 += (o - e) * (o - e) / e;
				else if (o > 0)
					x2 += 2 * o * Math.log(o / e);
			}
		}
		double p = Gamma.regularizedGammaQ(df / 2.0, x2 / 2.0);
		double v = Math.sqrt(x2 / (n * (Math.min(rows.size(), cols) - 1)));
		return new PValue(p, v, x2, df, 0);
	}

	private PValue fTest(ContTargetSummaryStatistics stats, List<Integer> categories) {
		double n = 0, w = 0, sum = 0;
		int k = 0;
		for (int i : categories) {
			if (stats.getCount(i) > 0) {
				k++;
				n += stats.getCount(i);
				w += stats.getWeightedCount(i);
				sum += stats.getWeightedCount(i) * stats.getWeightedMean(i);
			}
		}
		int df1 = k - 1;
		int df2 = (int) n - k;
		if (df1 <= 0 || df2 <= 0 || w <= 0)
			return new PValue(1.0, 0.0, 0.0, Math.max(df1, 0), Math.max(df2, 0));
		double mean = sum / w;
		double ssb = 0, ssw = 0;
		for (int i : categories) {
			double wi = stats.getWeightedCount(i);
			double d = stats.getWeightedMean(i) - mean;
			ssb += wi * d * d;
			ssw += wi * stats.getWeightedVariance(i);
		}
		if (ssw <= 0)
			return new PValue(ssb > 0 ? 0.0 : 1.0, ssb > 0 ? 1.0 : 0.0,
					ssb > 0 ? Double.POSITIVE_INFINITY : 0.0, df1, df2);
		double f = (ssb / df1) / (ssw / df2);
		// Upper tail of F(df1, df2): I_{df2/(df2+df1 f)}(df2/2, df1/2).
		double p = Beta.regularizedBeta(df2 / (df2 + df1 * f), df2 / 2.0, df1 / 2.0);
		return new PValue(p, ssb / (ssb + ssw), f, df1, df2);
	}
}
