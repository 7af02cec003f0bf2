package com.qualara.ac.cluster.twostep.model.evaluation;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.cluster.twostep.model.CFEntry;
import com.qualara.ac.cluster.twostep.model.dist.Distance;
import com.qualara.ac.cluster.twostep.settings.TwoStepSettings;

import java.util.Arrays;
import java.util.List;

/**
 * Silhouette goodness of a clustering whose clusters are each made of subclusters: per
 * subcluster (omega - phi) / max(phi, omega), phi its mean distance to the other subclusters of
 * its cluster (or its tightness when it is alone there) and omega its smallest mean distance to
 * another cluster, averaged weighted by the cases. Results lie in [-1, 1].
 */
public class Goodness {
	private final List<List<CFEntry>> sub4RegClusters;
	private final TwoStepSettings settings;
	private Distance distance;

	public Goodness(List<List<CFEntry>> sub4RegClusters, TwoStepSettings settings, VarList varList) {
		this.sub4RegClusters = sub4RegClusters;
		this.settings = settings;
		this.distance = settings.createDistance();
	}

	public void setDistance(Distance dist) {
		distance = dist;
	}

	/**
	 * The goodness of the whole clustering; 0 without cases.
	 */
	public double computeGoodness() {
		double sumNjSj = 0.0;
		double sumNj = 0.0;
		for (int i = 0; i < sub4RegClusters.size(); i++) {
			List<CFEntry> clusters = sub4RegClusters.get(i);
			for (int j = 0; j < clusters.size(); j++) {
				sumNjSj += clusters.get(j).getN() * computeSilhouette(i, j);
				sumNj += clusters.get(j).getN();
			}
		}
		return sumNj != 0 ? sumNjSj / sumNj : 0.0;
	}

	/**
	 * The goodness of cluster ind alone; 0 for an index out of range.
	 */
	public double computeGoodness4OneCluster(int ind) {
		double sumNjSj = 0.0;
		double sumNj = 0.0;
		if (ind >= 0 && ind < sub4RegClusters.size()) {
			List<CFEntry> clusters = sub4RegClusters.get(ind);
			for (int j = 0; j < clusters.size(); j++) {
				sumNjSj += clusters.get(j).getN() * computeSilhouette(ind, j);
				sumNj += clusters.get(j).getN();
			}
		}
		return sumNj != 0 ? sumNjSj / sumNj : 0.0;
	}

	private double computeSilhouette(int regularPos, int subPos) {
		List<CFEntry> clusters = sub4RegClusters.get(regularPos);
		double phi = clusters.size() == 1 ? distance.getTightness(clusters.get(subPos))
				: meanDistance(clusters.get(subPos), clusters, subPos);
		double omega = Double.MAX_VALUE;
		for (int i = 0; i < sub4RegClusters.size(); i++) {
			if (i != regularPos) {
				omega = Math.min(omega, meanDistance(clusters.get(subPos), sub4RegClusters.get(i), -1));
			}
		}
		double lower = Math.max(phi, omega);
		return lower != 0 ? (omega - phi) / lower : 0.0;
	}

	/**
	 * Case-weighted mean distance of sub to the entries, but for the one at position skip.
	 */
	private double meanDistance(CFEntry sub, List<CFEntry> entries, int skip) {
		double nPlusD = 0.0;
		double nSum = 0.0;
		for (int i = 0; i < entries.size(); i++) {
			if (i != skip) {
				nPlusD += entries.get(i).getN() * distance.getDistance(average(sub), average(entries.get(i)));
				nSum += entries.get(i).getN();
			}
		}
		return nSum != 0 ? nPlusD / nSum : 0.0;
	}

	/**
	 * A one-case entry of the averages of an entry: its means, and the shares of its categories.
	 */
	private CFEntry average(CFEntry ent) {
		final int numCont = settings.getNumConts();
		final int[] catVarCount = settings.getCatVarCntIndex();
		final long[] nonMis = new long[numCont + catVarCount.length];
		Arrays.fill(nonMis, 1);
		final double[] sum = numCont > 0 ? new double[numCont] : null;
		final double[] sumSq = numCont > 0 ? new double[numCont] : null;
		for (int i = 0; i < numCont; i++) {
			if (ent.getNonMissing()[i] > 0) {
				sum[i] = ent.getSums()[i] / ent.getNonMissing()[i];
			}
			sumSq[i] = sum[i] * sum[i];
		}
		final double[] nbs = ent.getNB() != null ? new double[ent.getNB().length] : null;
		for (int c = 0, i = 0; nbs != null && i < nbs.length; i++) {
			if (i >= catVarCount[c]) {
				c++;
			}
			if (ent.getNonMissing()[numCont + c] > 0) {
				nbs[i] = ent.getNB()[i] / ent.getNonMissing()[numCont + c];
			}
		}
		return new CFEntry() {
			private static final long serialVersionUID = 1L;
			{
				nCases = 1L;
				nonMissing = nonMis;
				sums = sum;
				sumSquareds = sumSq;
				nb = nbs;
			}
		};
	}
}
