/*
 * Sorts clusters into low, middle and high mean groups, one profile per variable. compute walks
 * the model's clusters in ascending key order and fills variable-by-cluster matrices with each
 * cluster's mean, variance and case count. From these it derives the variance of every cluster
 * mean. ACCategGrouping takes those rows and the significance level and returns group membership
 * with t and p values. These are flattened into one OneVarGroupAndProfileStats per variable. The
 * result is null when no cluster supplies mean-variance statistics.
 */
package com.qualara.ac.cme.stats.insightsinterestingness;

import com.qualara.ac.acbase.collections.ACUtils;
import com.qualara.ac.acmath.output.DataInterestInsights;
import com.qualara.ac.acmath.util.ACCategGrouping;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.cme.mapreduce.ExterEvalDSIIOneClusterResult;
import com.qualara.ac.cme.mapreduce.ExterEvalDSIIOneModelResult;
import com.qualara.ac.cme.output.OneClusterOutputStats;
import com.qualara.ac.cme.output.OneVarGroupAndProfileStats;
import com.qualara.ac.cme.output.WholeDataStats;
import com.qualara.ac.cme.settings.Settings;
import com.qualara.ac.cme.stats.MeanVariance;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class GroupAndProfileAlgorithm {
	private VarList varList = null;
	private Settings settings = null;

	public GroupAndProfileAlgorithm(VarList varList, Settings settings) {
		this.varList = varList;
		this.settings = settings;
	}

	/**
	 * Column i of every matrix is the cluster's position in the sorted key list, so a cluster
	 * lines up across variables. clusterOutputs must hold an entry for every key of the model
	 * result, because its data stats are read without a null check.
	 */
	public OneVarGroupAndProfileStats[] compute(ExterEvalDSIIOneModelResult oneModelOut,
			Map<Integer, OneClusterOutputStats> clusterOutputs) {
		List<Integer> keys = new ArrayList<Integer>(oneModelOut
				.getResOneModel().keySet());
		Collections.sort(keys);
		double[][] varsMeans = (double[][]) null;
		double[][] varsVariances = (double[][]) null;
		double[][] varsNumOfRecords = (double[][]) null;
		double[][] adjustVariance = (double[][]) null;
		OneVarGroupAndProfileStats[] groupAndProfileStats = null;
		for (int i = 0; i < keys.size(); i++) {
			ExterEvalDSIIOneClusterResult oneClu = oneModelOut.getResOneModel()
					.get(keys.get(i));
			OneClusterOutputStats clusterOutput = clusterOutputs.get(keys
					.get(i));
			WholeDataStats dataStats = clusterOutput.getDataStats();
			if (null != dataStats) {
				MeanVariance[] tempManVariance = dataStats.getMeanVariance();
				if (null != tempManVariance) {
					// Allocation waits for the first cluster with statistics, since only then is
					// the number of variables known. The cluster dimension is the size of
					// clusterOutputs, and clusters without statistics leave zeros in their
					// columns.
					if (varsMeans == null) {
						varsMeans = new double[tempManVariance.length][];
						varsVariances = new double[tempManVariance.length][];
						varsNumOfRecords = new double[tempManVariance.length][];
						adjustVariance = new double[tempManVariance.length][];
						groupAndProfileStats = new OneVarGroupAndProfileStats[tempManVariance.length];

						for (int j = 0; j < varsMeans.length; j++) {
							varsMeans[j] = new double[clusterOutputs.size()];
							varsVariances[j] = new double[clusterOutputs
									.size()];
							varsNumOfRecords[j] = new double[clusterOutputs
									.size()];
							adjustVariance[j] = new double[clusterOutputs.size()];
						}

					}

					for (int j = 0; j < varsMeans.length; j++) {
						varsMeans[j][i] = tempManVariance[j].getfMean();
						varsVariances[j][i] = tempManVariance[j]
								.getfVariance();
						// The count comes from the cluster entry, not the variable, so every
						// variable gets the same count for a given cluster.
						varsNumOfRecords[j][i] = oneClu.getEntry().getN();
					}
				}
			}
		}
		int N = 0;
		int C = clusterOutputs.size();
		// Summing row 0 is enough because all rows carry identical counts. C is the number of
		// clusters.
		if (null != varsNumOfRecords) {
			for (int i = 0; i < varsNumOfRecords[0].length; i++) {
				N += varsNumOfRecords[0][i];
			}
		}
		// tempVariance is the within-cluster sum of squares, the sum of (n_j - 1) * s_j^2.
		// Dividing it by N - C gives the pooled variance, and the extra division by n_j makes it
		// the variance of cluster j's mean. Example: counts 10 and 20 with variances 4 and 2 give
		// 9*4 + 19*2 = 74 and N - C = 28, so the results are 74/280 ≈ 0.264 and 74/560 ≈ 0.132.
		// When N equals C the denominator is zero, and double division yields infinity or NaN.
		if (null != varsMeans) {
			for (int i = 0; i < varsMeans.length; i++) {
				double tempVariance = 0;
				for (int j = 0; j < varsMeans[i].length; j++) {
					tempVariance += (varsNumOfRecords[i][j] - 1)
							* varsVariances[i][j];
				}
				for (int j = 0; j < varsMeans[i].length; j++) {
					adjustVariance[i][j] = tempVariance
							/ (varsNumOfRecords[i][j] * (N - C));
				}
			}
		
		for (int i = 0; i < varsMeans.length; i++) {
			OneVarGroupAndProfileStats oneVarGroupAndProfileStats = new OneVarGroupAndProfileStats(
					this.varList, settings);
			ACCategGrouping categGrouping = new ACCategGrouping(
					adjustVariance[i], varsMeans[i], varsNumOfRecords[i],
					settings.getSigLevel());
			ArrayList<Integer> alHigh = new ArrayList<Integer>();
			ArrayList<Integer> alLow = new ArrayList<Integer>();
			ArrayList<Integer> alMiddle = new ArrayList<Integer>();
			ArrayList<Double> tValuesHigh = new ArrayList<Double>();
			ArrayList<Double> tValuesLow = new ArrayList<Double>();
			ArrayList<Double> pValuesHigh = new ArrayList<Double>();
			ArrayList<Double> pValuesLow = new ArrayList<Double>();
			// The grouping fills the caller's lists in place; the t and p lists run parallel to
			// the high and low index lists.
			categGrouping.getCategGroups(alHigh, alLow, alMiddle);
			categGrouping.getTValues(tValuesHigh, tValuesLow);
			categGrouping.getPValues(pValuesHigh, pValuesLow);
			ArrayList<Integer> clusterID = new ArrayList<Integer>();
			ArrayList<Integer> meanGroup = new ArrayList<Integer>();
			ArrayList<Double> tStatistic = new ArrayList<Double>();
			ArrayList<Double> pValue = new ArrayList<Double>();
			ArrayList<Integer> df = new ArrayList<Integer>();
			// Output is ordered low, then middle, then high, each group read back to front.
			// meanGroup stores the GroupInsight ordinal rather than the enum itself.
			for (int i1 = alLow.size() - 1; i1 >= 0; i1--) {
				clusterID.add(alLow.get(i1));
				meanGroup.add(DataInterestInsights.GroupInsight.LOW.ordinal());
				tStatistic.add(tValuesLow.get(i1));
				pValue.add(pValuesLow.get(i1));
				df.add((int) categGrouping.getDF());
			}
			for (int i1 = alMiddle.size() - 1; i1 >= 0; i1--) {
				clusterID.add(alMiddle.get(i1));
				meanGroup
						.add(DataInterestInsights.GroupInsight.MIDDLE.ordinal());
				// Middle clusters get the missing-value marker for t and p and null degrees of
				// freedom.
				tStatistic.add(MissingValue.getMissing());
				pValue.add(MissingValue.getMissing());
				df.add(null);
			}
			for (int i1 = alHigh.size() - 1; i1 >= 0; i1--) {
				clusterID.add(alHigh.get(i1));
				meanGroup.add(DataInterestInsights.GroupInsight.HIGH.ordinal());
				tStatistic.add(tValuesHigh.get(i1));
				pValue.add(pValuesHigh.get(i1));
				df.add((int) categGrouping.getDF());
			}
			oneVarGroupAndProfileStats.setMeanGroupClusterId(ACUtils.toArray(clusterID));
			oneVarGroupAndProfileStats.setMeanGroup(ACUtils.toArray(meanGroup));
			oneVarGroupAndProfileStats.settStatistic(ACUtils.toDArray(tStatistic));
			oneVarGroupAndProfileStats.setpValue(ACUtils.toDArray(pValue));
			groupAndProfileStats[i]=oneVarGroupAndProfileStats;
		}
	}
		return groupAndProfileStats;
}
}
