/*
 * Computes an AIC-style model criterion for subclusters from their summary statistics, summed over
 * the variables that are not dropped. Each continuous variable adds its non-missing count times
 * the log of (variance + deltaK), plus a per-cluster penalty. Each categorical variable adds twice
 * its count times the entropy of its category proportions, plus a penalty that grows with the
 * number of categories. Positions in CFEntry arrays put continuous variables first and categorical
 * ones after them, shifted by numOfCont. The single-cluster methods score one cluster against the
 * merge of all the others.
 */
package com.qualara.ac.cluster.twostep.model.criterion;

import com.qualara.ac.acbase.ACUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.cluster.twostep.model.CFEntry;
import com.qualara.ac.cluster.twostep.settings.TwoStepSettings;
import com.qualara.math.statistics.CCBitSet;

import java.util.List;

public class AICIndex implements ModelCriterionIndex {

	public String copyright() {
		return "Copyright Example Software 2011";
	}

	VarList varList = null;
	int numOfCont = 0;
	int numOfCat = 0;
	TwoStepSettings settings = null;
	private CCBitSet catVarDrop = null;
	private CCBitSet contVarDrop = null;
	private int[] contVarIndex; // contVarIndex is not null.
	private int[] catVarIndex; // catVarIndex is not null.

	public AICIndex(VarList varList, TwoStepSettings settings) {
		this.varList = varList;
		this.settings = settings;
		this.contVarIndex = settings.getContVarIndex();
		this.catVarIndex = settings.getCatVarIndex();
		this.numOfCont = contVarIndex.length;
		this.numOfCat = catVarIndex.length;
	}

	/**
	 * Resizes each drop bitset to its variable count so that get(i) in the loops lines up with
	 * variable i; a null set means no variable of that kind is dropped.
	 */
	@Override
	public void setSelectedList(CCBitSet Cont, CCBitSet Cat) {
		contVarDrop = Cont;
		if ((contVarDrop != null) && (contVarDrop.size() != contVarIndex.length)) {
			contVarDrop.resize(contVarIndex.length, false);
		}
		catVarDrop = Cat;
		if ((catVarDrop != null) && (catVarDrop.size() != numOfCat)) {
			catVarDrop.resize(numOfCat, false);
		}
	}

	@Override
	public double getCriterionIndex(List<CFEntry> subclusters) {
		double res = 0.0D;
		for (int i = 0; i < numOfCont; i++) {
			if ((contVarDrop == null) || (!contVarDrop.get(i))) {
				// Passes the variable id rather than its position; getCriterionIndexFeatureK maps
				// the id back to a position.
				res += getCriterionIndexFeatureK(subclusters, contVarIndex[i]);
			}
		}
		for (int i = 0; i < numOfCat; i++) {
			if ((catVarDrop == null) || (!catVarDrop.get(i))) {
				res += getCriterionIndexFeatureK(subclusters, catVarIndex[i]);
			}
		}

		return res;
	}

	@Override
	public double getCriterionIndexFeatureK(List<CFEntry> subclusters, int k) {
		double res = 0.0D;
		// Maps variable id k to its position in the entry arrays. With 3 continuous variables, the
		// second categorical one gives 1 + 3 = 4. An id in neither list contributes 0.
		int indexK = -1;
		indexK = ACUtils.indexOf(contVarIndex, k);
		if (indexK < 0) {
			indexK = ACUtils.indexOf(catVarIndex, k);
			if (indexK >= 0)
				indexK += numOfCont;
		}
		if (indexK < 0)
			return res;

		if (indexK < numOfCont) {// continuous, index base on group 1
			double t1 = 0.0D;
			for (int i = 0; i < subclusters.size(); i++) {
				CFEntry subcluster = subclusters.get(i);
				long[] nonMissing = subcluster.getNonMissing();
				double[] sums = subcluster.getSums();
				double[] sumSquareds = subcluster.getSumSquareds();

				long nonMis_k = nonMissing[indexK];

				if (nonMis_k != 0L) {
					double deltaK = settings.getConstantDeltaK();
					// Population variance: (sum of squares − sum²/n)/n. For the values 1 and 3,
					// this is (10 − 16/2)/2 = 1. Adding deltaK keeps the log defined when the
					// variance is zero.
					double em_sq = (sumSquareds[indexK] - sums[indexK] * sums[indexK] / nonMis_k) / nonMis_k;
					t1 += nonMis_k * Math.log(deltaK + em_sq);
				}
			}
			res = t1 + 4 * subclusters.size();
		} else { // categorical, index base on group 2
			double t1 = 0.0D;
			int nbkInd = 0;
			int catNonBegInd = numOfCont;
			// Adds up the category counts of the earlier categorical variables to find where this
			// variable's block starts in the NB counts.
			for (int i = 0; i < indexK - catNonBegInd; i++) {
				nbkInd += varList.getVar(settings.getCatVarIndex()[i]).getEncoder().getNumOfCategories();
			}

			for (int i = 0; i < subclusters.size(); i++) {
				CFEntry subcluster = subclusters.get(i);
				long[] nonMissing = subcluster.getNonMissing();
				if (nonMissing[indexK] != 0L) {
					int nbInd = nbkInd;
					int catInd = 0;
					double Ek = 0.0D;

					while (catInd++ < varList.getVar(k).getEncoder().getNumOfCategories()) {
						// qHat is the share of this category among the non-missing cases. Zero
						// shares are skipped because q·log q tends to 0, so Ek stays the entropy
						// −Σ q log q.
						double qHat = subclusters.get(i).getNB()[(nbInd++)] / nonMissing[indexK];
						if (qHat > 0.0D) {
							Ek -= qHat * Math.log(qHat);
						}
					}

					t1 += nonMissing[indexK] * Ek;
				}
			}
			// The penalty is 2·(categories − 1) for each subcluster.
			res = 2.0D * t1 + 2 * subclusters.size() * (varList.getVar(k).getEncoder().getNumOfCategories() - 1);
		}
		return res;
	}

	@Override
	public double getOneClusterCI(List<CFEntry> clus, int cluInd, long allCaseNum) {
		double res = 0.0D;

		for (int i = 0; i < contVarIndex.length; i++) {
			if ((contVarDrop == null) || (!contVarDrop.get(i))) {
				res += getOneClusterCIFeatrueK(clus, cluInd, contVarIndex[i], i, allCaseNum);
			}
		}
		for (int i = 0; i < catVarIndex.length; i++) {
			if ((catVarDrop == null) || (!catVarDrop.get(i))) {
				res += getOneClusterCIFeatrueK(clus, cluInd, catVarIndex[i], numOfCont + i, allCaseNum);
			}
		}

		return res;
	}

	@Override
	public double getOneClusterCIFeatrueK(List<CFEntry> clus, int cluInd, int k, int ind, long allCaseNum) {
		CFEntry clu = clus.get(cluInd);
		// The complement is rebuilt on every call, so getOneClusterCI merges all the other
		// clusters once per variable.
		CFEntry cluJC = getClusterJC(clus, cluInd);
		double res = 0.0D;
		if (varList.getVar(k).isContinuous()) {
			// 8 is the continuous penalty of 4 for each of the two clusters.
			res = Double.valueOf(8.0D);
			if (clu.getNonMissing()[ind] != 0L) {
				double em_sq = (clu.getSumSquareds()[ind] - clu.getSums()[ind] * clu.getSums()[ind]
						/ clu.getNonMissing()[ind])
						/ clu.getNonMissing()[ind];
				res += clu.getNonMissing()[ind] * Math.log(em_sq + settings.getConstantDeltaK());
			}
			if (cluJC.getNonMissing()[ind] != 0L) {
				double em_sq = (cluJC.getSumSquareds()[ind] - cluJC.getSums()[ind] * cluJC.getSums()[ind]
						/ cluJC.getNonMissing()[ind])
						/ cluJC.getNonMissing()[ind];
				res += cluJC.getNonMissing()[ind] * Math.log(em_sq + settings.getConstantDeltaK());
			}

		} else { // hard code for categorical
			double Ek = 0.0D, EkJC = 0.0D;
			int nbStart = 0, nbEnd = 0;
			if (contVarIndex != null) {
				// catVarCntIndex is read as running end offsets, so this variable's block is
				// [cnt[catInd−1], cnt[catInd]). For categories 3 and 4, cnt is {3,7} and the
				// second variable reads NB[3..7).
				int catInd = ind - contVarIndex.length; // special deal with heterogeneous index
				nbEnd = settings.getCatVarCntIndex()[catInd];
				if (catInd > 0) {
					nbStart = settings.getCatVarCntIndex()[catInd - 1];
				}
			} else { // There is no heterogeneous index
				nbEnd = settings.getCatVarCntIndex()[ind];
			}

			// Twice the single-cluster penalty 2·(categories − 1), one for each of the two
			// clusters.
			res = 4 * (varList.getVar(k).getEncoder().getNumOfCategories() - 1);
			if (clu.getNonMissing()[ind] != 0L) {
				for (int j = nbStart; j < nbEnd; j++) {
					double qHat = clu.getNB()[j] / clu.getNonMissing()[ind];
					if (qHat > 0.0D) {
						Ek -= qHat * Math.log(qHat);
					}
				}
				res += 2.0D * (clu.getNonMissing()[ind] * Ek);
			}
			if (cluJC.getNonMissing()[ind] != 0L) {
				for (int j = nbStart; j < nbEnd; j++) {
					double qHat = cluJC.getNB()[j] / cluJC.getNonMissing()[ind];
					if (qHat > 0.0D) {
						EkJC -= qHat * Math.log(qHat);
					}
				}
				res += 2.0D * (cluJC.getNonMissing()[ind] * EkJC);
			}
		}

		return res;
	}

	@Override
	public double getOneCluCI0FeaK(CFEntry clu, int k, int ind, long allCaseNum) {
		double res = 0.0D;
		if (varList.getVar(k).isContinuous()) {
			if (clu.getNonMissing()[ind] == 0L) {
				res = 4.0D;
			} else {
				double em_sq = (clu.getSumSquareds()[ind] - clu.getSums()[ind] * clu.getSums()[ind]
						/ clu.getNonMissing()[ind])
						/ clu.getNonMissing()[ind];
				res = clu.getNonMissing()[ind] * Math.log(em_sq + settings.getConstantDeltaK()) + 4.0D;
			}

		} else {
			double Ek = 0.0D;

			int nbStart = 0, nbEnd = 0;
			if (contVarIndex != null) {
				int catInd = ind - contVarIndex.length; // special deal with heterogeneous index
				nbEnd = settings.getCatVarCntIndex()[catInd];
				if (catInd > 0) {
					nbStart = settings.getCatVarCntIndex()[catInd - 1];
				}
			} else { // There is no heterogeneous index
				nbEnd = settings.getCatVarCntIndex()[ind];
			}
			if (clu.getNonMissing()[ind] == 0L) {
				res = 2 * (varList.getVar(k).getEncoder().getNumOfCategories() - 1);
			} else {
				for (int j = nbStart; j < nbEnd; j++) {
					double qHat = clu.getNB()[j] / clu.getNonMissing()[ind];
					if (qHat > 0.0D) {
						Ek -= qHat * Math.log(qHat);
					}
				}
				res = 2.0D * (clu.getNonMissing()[ind] * Ek + varList.getVar(k).getEncoder().getNumOfCategories()
						- 1.0D);
			}
		}

		return res;
	}

	private CFEntry getClusterJC(List<CFEntry> clus, int cluInd) {

		CFEntry res = new CFEntry(settings.getContVarIndex(), settings.getCatVarIndex(), settings.getCatVarCntIndex());

		for (int i = 0; i < clus.size(); i++) {
			if (i != cluInd) {
				res.merge(clus.get(i).clone());
			}
		}

		return res;
	}
}
