/*
 * Gathers the outputs for one clustering model over two job phases. collectOutputJob1 walks the
 * model's cluster results in ascending cluster-ID order. For each cluster it makes a
 * OneClusterOutputStats keyed by that ID and collects the cluster's CF sub-entry, then computes
 * across-field and per-cluster within-field importance from those entries. It also records means
 * and variances in the same order. collectOutputJob2 reuses the cluster map built by job 1, so it
 * must run afterwards. It attaches distribution summaries to each cluster and runs
 * ExternalAlgorithm to get the purity, NMI, RI and F-measure arrays.
 */
package com.qualara.ac.cme.output;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.cluster.twostep.model.CFEntry;
import com.qualara.ac.cme.base.CMEUtils;
import com.qualara.ac.cme.mapreduce.ExterEvalDSIIOneClusterResult;
import com.qualara.ac.cme.mapreduce.ExterEvalDSIIOneModelResult;
import com.qualara.ac.cme.mapreduce.InterEvalDSOneClusterResult;
import com.qualara.ac.cme.mapreduce.InterEvalDSOneModelResult;
import com.qualara.ac.cme.settings.Settings;
import com.qualara.ac.cme.stats.MeanVariance;
import com.qualara.ac.cme.stats.externalevaluation.ExternalAlgorithm;
import com.qualara.ac.cme.stats.insightsinterestingness.GroupAndProfileAlgorithm;
import com.qualara.ac.cme.stats.internalevaluation.AcrossFeatureImportance;
import com.qualara.ac.cme.stats.internalevaluation.WithinFeatureImportance;
import com.qualara.math.matrix.DenseRectMatrix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OneModelOutputStats {
	private VarList varList = null;
	private Settings settings = null;

	private List<MeanVariance[]> meanVariance = null;
	private double[] acrossFieldImportance = null;
	private List<double[]> withInFieldImportance = null;

	private double bic = Double.NaN;
	private double aic = Double.NaN;
	/**
	 * Keyed by the cluster ID from the model result; rebuilt by collectOutputJob1 and handed to
	 * ExternalAlgorithm in collectOutputJob2.
	 */
	private Map<Integer, OneClusterOutputStats> clusterOutputs = null;

	private double modelGoodness = 0d;
	private DenseRectMatrix associationMeasure = null;
	private double[] purity = null;
	private double[] NMI = null;
	private double[] RI = null;
	private double[] FMeasure = null;

	private GroupAndProfileStats groupAndProfileStats = null;
	public OneModelOutputStats(VarList varList,	Settings settings) {
		this.varList = varList;
		this.settings = settings;
		// Created in the constructor, so getGroupAndProfileStats returns this object and not null.
		groupAndProfileStats = new GroupAndProfileStats(varList, settings);
	}

	/**
	 * Entry i is the i-th cluster in ascending ID order, because getModelEntrys filled cluResults
	 * in sorted key order.
	 */
	private void collectMeanVariance(List<InterEvalDSOneClusterResult> cluResults) {
		this.meanVariance = new ArrayList<MeanVariance[]>();
		for (int i = 0; i < cluResults.size(); i++) {
			meanVariance.add(cluResults.get(i).getMeanVariance());
		}
	}


	/**
	 * Side effects as well as a result: each cluster gets a OneClusterOutputStats in
	 * clusterOutputs, which must already be non-null, and its raw result is appended to
	 * cluResults. Example: keys {3,1,2} are sorted to [1,2,3], so res.get(0) is cluster 1's
	 * sub-entry.
	 */
	private List<CFEntry> getModelEntrys(int modelID,
			InterEvalDSOneModelResult oneResult,
			List<InterEvalDSOneClusterResult> cluResults) {
		List<CFEntry> res = new ArrayList<CFEntry>();
		List<Integer> keys = new ArrayList<Integer>(oneResult.getResOneModel().keySet());
		// Sorting keeps the entry list, cluResults and meanVariance aligned by position, whatever
		// order the map iterates in.
		Collections.sort(keys);
		for (int i = 0; i < keys.size(); i++) {
			InterEvalDSOneClusterResult oneClu = oneResult.getResOneModel().get(
					keys.get(i));
			res.add(CMEUtils.getSubEntry(settings, modelID, oneClu.getEntry(), varList));

			OneClusterOutputStats oneClusterOutputs = new OneClusterOutputStats(
					varList, settings);
			oneClusterOutputs.collectOutputJob1(oneClu);
			this.clusterOutputs.put(keys.get(i), oneClusterOutputs);
			cluResults.add(oneClu);
		}
		return res;
	}

	private void collectFeatureImportance(int modelID,List<CFEntry> modelEnt) {
		AcrossFeatureImportance acrossImp = new AcrossFeatureImportance(
				varList, settings, modelID, modelEnt);
		this.acrossFieldImportance = acrossImp.getAllFeatureImportance();

		WithinFeatureImportance inImp = new WithinFeatureImportance(varList,
				settings, modelID, modelEnt);
		// When no cluster map exists, an empty one is created, and the loop below then assigns no
		// importances.
		if (null == this.clusterOutputs) {
			this.clusterOutputs = new HashMap<Integer, OneClusterOutputStats>();
		}

		Set<Map.Entry<Integer, OneClusterOutputStats>> clusterEntrySet = this.clusterOutputs
				.entrySet();

		for (Map.Entry<Integer, OneClusterOutputStats> entry : clusterEntrySet) {
			int clusterID = entry.getKey();
			OneClusterOutputStats clusterOutputStats = entry.getValue();
			if (null != clusterOutputStats) {
				// Within-cluster importance is looked up by the cluster ID key, not by the
				// position in modelEnt.
				clusterOutputStats.setWithInImportances(inImp
						.getOneCluFeatureImportance(clusterID));
			}
		}
	}

	public List<MeanVariance[]> getMeanVariance() {
		return meanVariance;
	}

	public double[] getAcrossFieldImportance() {
		return acrossFieldImportance;
	}

	public List<double[]> getWithInFieldImportance() {
		return withInFieldImportance;
	}

	public double getBic() {
		return bic;
	}

	public double getAic() {
		return aic;
	}

	public Map<Integer, OneClusterOutputStats> getClusterOutputs() {
		return clusterOutputs;
	}

	public double getModelGoodness() {
		return modelGoodness;
	}

	public DenseRectMatrix getAssociationMeasure() {
		return associationMeasure;
	}

	public double[] getPurity() {
		return purity;
	}

	public double[] getNMI() {
		return NMI;
	}

	public double[] getRI() {
		return RI;
	}

	public double[] getFMeasure() {
		return FMeasure;
	}
	
	/**
	 * Discards any earlier cluster stats. The steps run in this order because getModelEntrys both
	 * builds the entries and fills clusterOutputs and cluResults, which the mean-variance and
	 * importance steps then read.
	 */
	public void collectOutputJob1(int modelID ,InterEvalDSOneModelResult oneModelOut) {
		this.clusterOutputs = new HashMap<Integer, OneClusterOutputStats>();
		List<InterEvalDSOneClusterResult> cluResults = new ArrayList<InterEvalDSOneClusterResult>();
		
		List<CFEntry> modelEnt = null;
		modelEnt = getModelEntrys(modelID, oneModelOut, cluResults);
		collectMeanVariance(cluResults);
		
		collectFeatureImportance(modelID, modelEnt);
	}

	/**
	 * Every cluster ID in oneModelOut must have been added by collectOutputJob1; otherwise
	 * clusterOutputs.get returns null and getDataStats throws a NullPointerException.
	 */
	public void collectOutputJob2(Integer modelID,
			ExterEvalDSIIOneModelResult oneModelOut, int[] newCatEvaCntIndex) {
		// 1.append the cont var dis'ns model summary
		List<Integer> keys = new ArrayList<Integer>(oneModelOut.getResOneModel()
				.keySet());
		// Uses the same ascending order as job 1. The map lookup is by key, so the order does not
		// affect which cluster gets which summary.
		Collections.sort(keys);
		for (int i = 0; i < keys.size(); i++) {

			ExterEvalDSIIOneClusterResult oneClu = oneModelOut.getResOneModel().get(
					keys.get(i));

			OneClusterOutputStats clusterOutput = this.clusterOutputs.get(keys.get(i));
			WholeDataStats dataStats = clusterOutput.getDataStats();
			if (null != dataStats) {
				dataStats.setContDstributionSummary(oneClu.getDataSummaries());
			}
		}
		// 2. caculate the external evaluation
		ExternalAlgorithm externalAlg = new ExternalAlgorithm(settings,
				newCatEvaCntIndex);
		// Receives the whole cluster map along with the model result; the four metric arrays are
		// read only after this call.
		externalAlg.computeExternalEvaluation(oneModelOut, this.clusterOutputs);
		this.purity = externalAlg.getPurity();
		this.NMI = externalAlg.getNMI();
		this.RI = externalAlg.getRI();
		this.FMeasure = externalAlg.getFMeasure();
		// 3. compute for insights&interestingness
		GroupAndProfileAlgorithm groupAndProfileAlg = new GroupAndProfileAlgorithm(
				varList, settings);
	}

	public GroupAndProfileStats getGroupAndProfileStats() {
		return groupAndProfileStats;
	}
}
