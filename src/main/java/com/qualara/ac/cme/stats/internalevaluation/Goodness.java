/*
 * Measures clustering quality as a silhouette coefficient over sub-clusters, with each regular
 * cluster given as a list of CFEntry sub-clusters. For each sub-cluster, phi is its case-weighted
 * mean distance to the other sub-clusters of its own cluster. omega is the smallest case-weighted
 * mean distance to the sub-clusters of any other cluster, and the silhouette is (omega - phi) /
 * max(phi, omega). computeGoodness averages silhouettes over all sub-clusters weighted by case
 * count; computeGoodness4OneCluster does so within one cluster. Distances are taken between
 * single-case entries built from each sub-cluster's means and category proportions.
 */
package com.qualara.ac.cme.stats.internalevaluation;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.cluster.twostep.model.CFEntry;
import com.qualara.ac.cme.settings.Settings;
import com.qualara.ac.cme.stats.dist.Distance;

import java.util.List;

public class Goodness {
	List<List<CFEntry>> sub4RegClusters = null;
	private Settings settings;
	private int modelID;
	Distance distance = null;

	public Goodness(List<List<CFEntry>> sub4RegClusters, Settings settings,
			int modelID, VarList varList) {
		this.sub4RegClusters = sub4RegClusters;
        distance= settings.createDistance();
		this.settings = settings;
		this.modelID = modelID;
	}
	
	/**
	 * Replaces the distance created from the settings; later computations use the new one.
	 */
	public void setDistance(Distance dist){
		distance=dist;
	}
	public double computeGoodness() {
		double res = 0.0d;
		double sumNjSj = 0.0d;
		double Si = 0.0d;
		double sumNj = 0.0d;
		boolean singleSubCluster = false;
		for (int i = 0; i < sub4RegClusters.size(); i++) {
			List<CFEntry> clusters = sub4RegClusters.get(i);
			// A cluster with one sub-cluster has no siblings for phi, so its silhouette uses that
			// entry's tightness instead.
			if (clusters.size() == 1)
				singleSubCluster = true;
			else
				singleSubCluster = false;
			for (int j = 0; j < clusters.size(); j++) {
				CFEntry entry = clusters.get(j);
				Si = computeSilhouette(i, j, singleSubCluster);
				sumNjSj += entry.getN() * Si;
				sumNj += entry.getN();
			}
		}
		// Weighted by case count: sub-clusters of 10 and 30 cases with silhouettes 0.5 and 0.1
		// give (5 + 3) / 40 = 0.2. With no cases the result stays 0.
		if (sumNj != 0.00)
			res = sumNjSj / sumNj;
		return res;
	}

	public double computeGoodness4OneCluster(int ind) {
		double res = 0.0d;
		double sumNjSj = 0.0d;
		double Si = 0.0d;
		double sumNj = 0.0d;
		boolean singleSubCluster = false;
		// An index outside the list leaves the result at 0.
		if (ind >= 0 && ind < sub4RegClusters.size()) {
			List<CFEntry> clusters = sub4RegClusters.get(ind);
			if (clusters.size() == 1)
				singleSubCluster = true;
			else
				singleSubCluster = false;
			for (int j = 0; j < clusters.size(); j++) {
				CFEntry entry = clusters.get(j);
				Si = computeSilhouette(ind, j, singleSubCluster);
				sumNjSj += entry.getN() * Si;
				sumNj += entry.getN();
			}
		}
		if (sumNj != 0)
			res = sumNjSj / sumNj;
		return res;
	}

	private double computeSilhouette(int regularPos, int subPos,
			boolean singleSubCluster) {
		double res = 0.0d;
		double phi = 0.0d;
		if (singleSubCluster)
			phi = distance.getTightness(sub4RegClusters.get(regularPos).get(
					subPos));
		else
			phi = computePhi(regularPos, subPos);
		double omega = computeOmega(regularPos, subPos);
		double lower = 0.0d;
		if (phi > omega)
			lower = phi;
		else
			lower = omega;
		// When phi and omega are both 0, the silhouette stays 0. Example: phi 2 and omega 5 give
		// (5 - 2) / 5 = 0.6.
		if (lower != 0)
			res = (omega - phi) / lower;
		return res;
	}

	private double computePhi(int regularPos, int subPos) {
		double res = 0.0d;
		List<CFEntry> clusters = sub4RegClusters.get(regularPos);
		CFEntry sub_i = clusters.get(subPos);
		double NplusD = 0.0;
		double Nsum = 0.0;
		for (int i = 0; i < clusters.size(); i++) {
			if (i != subPos) {
				CFEntry tmpEntry = clusters.get(i);
				NplusD += tmpEntry.getN() * computeDistance(sub_i, tmpEntry);
				Nsum += tmpEntry.getN();
			}
		}
		if (Nsum != 0)
			res = NplusD / Nsum;
		return res;
	}

	private double computeOmega(int regularPos, int subPos) {
		// Starts at Double.MAX_VALUE, so with only one regular cluster omega stays there and the
		// silhouette comes out near 1.
		double res = Double.MAX_VALUE;
		List<CFEntry> clusters = sub4RegClusters.get(regularPos);
		CFEntry sub_i = clusters.get(subPos);
		double NplusD = 0.0;
		double Nsum = 0.0;
		double omega = 0.0;
		for (int i = 0; i < sub4RegClusters.size(); i++) {
			if (i != regularPos) {
				List<CFEntry> entries = sub4RegClusters.get(i);
				for (int j = 0; j < entries.size(); j++) {
					CFEntry tmpEntry = entries.get(j);
					NplusD += tmpEntry.getN()
							* computeDistance(sub_i, tmpEntry);
					Nsum += tmpEntry.getN();
				}
				omega = NplusD / Nsum;
				if (omega < res)
					res = omega;
				// Resetting the sums gives each other cluster its own weighted mean.
				NplusD = 0.0;
				Nsum = 0.0;
			}
		}
		return res;
	}

	/**
	 * Both entries are reduced to single-case averages before the distance is taken, so cluster
	 * sizes do not enter it.
	 */
	private double computeDistance(CFEntry i, CFEntry j) {
		int contNum = 0;
		int catNum = 0;
		int[] catVarCount = null;
		if (settings.getModelSetting().get(modelID).getContVarIndex() != null)
			contNum = settings.getModelSetting().get(modelID).getContVarIndex().length;
		if (settings.getModelSetting().get(modelID).getCatVarCntIndex() != null) {
			catVarCount = settings.getModelSetting().get(modelID)
					.getCatVarCntIndex();
			catNum = catVarCount.length;
		}
		return distance.getDistance(computeEvaEntry(i, contNum, catNum,
				catVarCount), computeEvaEntry(j, contNum, catNum, catVarCount));
	}

	private CFEntry computeEvaEntry(CFEntry ent, int numCont, int numCat,
			final int[] catVarCount) {
		// Every feature is marked as one non-missing case. Continuous sums become means and sums
		// of squares their squares, so the averaged entry has no spread; a feature with no
		// non-missing cases keeps mean 0.
		final long[] nonMis = new long[numCont + numCat];
		for (int i = 0; i < numCont + numCat; i++)
			nonMis[i] = 1;
		final double[] sum = new double[numCont];
		final double[] sumSq = new double[numCont];
		for (int i = 0; i < numCont; i++) {
			if (ent.getNonMissing()[i] > 0)
				sum[i] = ent.getSums()[i] / ent.getNonMissing()[i];
			sumSq[i] = sum[i] * sum[i];
		}
		int nbSize = 0;
		if (ent.getNB() != null)
			nbSize = ent.getNB().length;
		final double[] nbs = new double[nbSize];
		if (nbSize > 0) {
			int countInd = 0;
			for (int i = 0; i < nbSize; i++) {
				// catVarCount holds each categorical feature's cumulative end offset in NB. With
				// {3, 7}, slots 0-2 belong to the first feature and 3-6 to the second. Each count
				// is divided by its feature's non-missing total to give a proportion.
				if (i >= catVarCount[countInd])
					countInd++;
				if (ent.getNonMissing()[numCont + countInd] > 0)
					nbs[i] = ent.getNB()[i]
							/ ent.getNonMissing()[numCont + countInd];
			}
		}
		// single-case entry holding the per-case averages of ent
		return (new CFEntry() {
			private static final long serialVersionUID = -4535880064237271376L;

			{
				nCases = 1L;
				nonMissing = nonMis;
				sums = sum;
				sumSquareds = sumSq;
				nb = nbs;
			}
		});
	}
}
