package com.qualara.ac.cme.stats.externalevaluation;

import com.qualara.ac.acbase.collections.ArrayUtils;
import com.qualara.ac.cluster.twostep.model.CFEntry;
import com.qualara.ac.cme.base.CMEUtils;
import com.qualara.ac.cme.mapreduce.ExterEvalDSIIOneClusterResult;
import com.qualara.ac.cme.mapreduce.ExterEvalDSIIOneModelResult;
import com.qualara.ac.cme.output.OneClusterOutputStats;
import com.qualara.ac.cme.settings.OneModelFieldIndex;
import com.qualara.ac.cme.settings.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Given Settings on this model and variables for external evaluation,
 * compute purity, NMI, RI and fMeasure.
 * If the external evaluation variables includes multiple variables,
 * all the evaluation indexes are also computed for multiple variables.
 */
public class ExternalAlgorithm {
	
	/*required variables for each algorithm*/
	private Settings settings = null;
	/**
	 * Counting index for the continuous evaluation variables, applied to the evaluation entries.
	 */
	private int[] newCatEvaCntIndex = null;
	
	/*one variable for one output*/
	private double[] purity = null;
	/**
	 * These stay null until computeExternalEvaluation runs. They then hold one value per
	 * evaluation variable, categorical first.
	 */
	private double[] NMI = null;
	private double[] RI = null;
	private double[] FMeasure = null;
	
	/**
	 * Constructor of ExternalAlgorithm
	 * 
	 * @param settings	all the settings on this model
	 * @param newCatEvaCntIndex	counting index of the continuous evaluation variables
	 */
	public ExternalAlgorithm(Settings settings, 
			int[] newCatEvaCntIndex) {
		this.settings = settings;
		this.newCatEvaCntIndex = newCatEvaCntIndex;
	}

	/**
	 * Main function.
	 * Compute purity, NMI, RI and fMeasure indexes.
	 * 
	 * @param oneModelOut	output from map reduce job for one model
	 * @param clusterOutputs output for each cluster
	 */
	public void computeExternalEvaluation(
			ExterEvalDSIIOneModelResult oneModelOut,
			Map<Integer, OneClusterOutputStats> clusterOutputs) {
		/*summary CFEntry for all clusters*/
		CFEntry clusterEntry = getAllClusteringEntry(oneModelOut);
		
		/*summary CFEntry for all external variables*/
		CFEntry evaEntry = getAllEvaEntry(oneModelOut);
		
		/*get the index of categorical variables*/
		int[] catVarIndex = getCatVarInx();
		
		/*get the index of the categorical variables for counting*/
		int[] catVarCntIndex = getCatVarCntInx();
		
		/*get the index of the categorical evaluation variables*/
		int[] evaCatIndex = settings.getEvaluationCatIndex();
		
		/*get the index of the continuous evaluation variables*/
		int[] evaContIndex = settings.getEvaluationContIndex();
		
		/*get the total number of external evaluation variables*/
		int totalNumEvalFileds = getTotalNumEval();
		
		double[] sumMax = ArrayUtils.newArray(0.0, totalNumEvalFileds);
		double[] IYX = ArrayUtils.newArray(0.0, totalNumEvalFileds);
		double HY = 0.0;
		
		double[] HX = getHX(clusterEntry, evaEntry, catVarCntIndex, newCatEvaCntIndex);
		long N = clusterEntry.getN();
		// This is the number of unordered record pairs across all clusters, the denominator of RI.
		// For example, N = 5 gives 10.
		double TPFPFNTN = computeNumOfCombine(N, 2);
		double[] TPAndFPs = ArrayUtils.newArray(0.0, totalNumEvalFileds);
		double[] TPs = ArrayUtils.newArray(0.0, totalNumEvalFileds);
		// Each slot holds the sum over categories of C(count, 2), the pairs that share a category.
		// It is used as TP + FN.
		double[] TPAndFNs = getTPAndFPs(clusterEntry, evaEntry, catVarCntIndex, 
				newCatEvaCntIndex);
		
		// Keys are sorted so clusters are visited in ascending id order. The other helpers use the
		// same order.
		List<Integer> keys = new ArrayList<Integer>(oneModelOut.getResOneModel().keySet());
		/*sort red keys with ascending order*/
		Collections.sort(keys);
		
		for (int i=0; i < keys.size(); i++) {
			ExterEvalDSIIOneClusterResult oneClu = oneModelOut.getResOneModel().get(keys.get(i));
			OneClusterOutputStats clusterOutput = clusterOutputs.get(keys.get(i));
			
			/*evaluation indexes for cluster i*/
			double[] purityCs = ArrayUtils.newArray(0.0, totalNumEvalFileds);
			double[] NMICs = ArrayUtils.newArray(0.0, totalNumEvalFileds);
			double[] RIndexCs = ArrayUtils.newArray(0.0, totalNumEvalFileds);
			double[] FMeasureCs = ArrayUtils.newArray(0.0, totalNumEvalFileds);
			
			// The slot index is shared by both blocks. Categorical evaluation variables take slots
			// 0..k-1 and continuous ones follow. HX and TPAndFNs are filled in that same order, so
			// both blocks must keep it.
			int index = 0;
			CFEntry thisClusterEntry = oneClu.getEntry();
			// HY builds the cluster entropy once per cluster. computeHYC returns p ln p, which is
			// zero or negative, so it is subtracted.
			HY -= computeHYC(thisClusterEntry.getN(), clusterEntry.getN());
			double[] IYXC = ArrayUtils.newArray(0.0, totalNumEvalFileds);
			double HYC = 0.0;
			
			double[] TPsC = ArrayUtils.newArray(0.0, totalNumEvalFileds);
			
			if (null != evaCatIndex && null != catVarIndex 
					&& null != catVarCntIndex && null != thisClusterEntry) {
				CFEntry othersClusterEntry = null;
				for (int j=0; j < keys.size(); j++) {
					if (i != j) {
						ExterEvalDSIIOneClusterResult tempOneClu = 
								oneModelOut.getResOneModel().get(keys.get(j));
						if (null == othersClusterEntry) {
							// Merging starts from a clone of the first other cluster's entry, so
							// merge is never called on an entry held in the result map.
							othersClusterEntry = tempOneClu.getEntry().clone();
						} else {
							othersClusterEntry.merge(tempOneClu.getEntry());
						}
					}
				}//for
				if (null == othersClusterEntry) {
					// With a single cluster the other group is empty.
					othersClusterEntry = thisClusterEntry.clone();
					othersClusterEntry.reset();
				}
				
				List<int[]> cntOfThisCluster = 
						CMEUtils.getCatFrequency(catVarCntIndex, thisClusterEntry.getNB());
				List<int[]> cntOfOtherCluster = 
						CMEUtils.getCatFrequency(catVarCntIndex, othersClusterEntry.getNB());
				List<int[]> cntOfX = 
						CMEUtils.getCatFrequency(catVarCntIndex, clusterEntry.getNB());
				
				// N is overwritten here with the size of this cluster plus all the others. The
				// value left after the last cluster is the one the overall purity at the end
				// divides by.
				N = thisClusterEntry.getN() + othersClusterEntry.getN();
				
				// If the count lists disagree in size, this cluster's categorical slots keep 0.0
				// and nothing is added to the totals.
				if (cntOfThisCluster.size() == cntOfOtherCluster.size() 
						&& cntOfThisCluster.size() >= evaCatIndex.length) {
					// The categorical evaluation variables are the last evaCatIndex.length entries
					// of the count list. Earlier entries are model inputs and are skipped. For
					// example, with 5 lists and 2 evaluation variables, j runs over 3 and 4.
					int startIndex = cntOfThisCluster.size() - evaCatIndex.length;
					for (int j=startIndex; j < cntOfThisCluster.size(); j++) {
						int[] thisCnt = cntOfThisCluster.get(j);
						int[] otherCnt = cntOfOtherCluster.get(j);
						long N4ThisVar = N;
						// Per-cluster indexes treat the model as two groups: this cluster and all
						// the others merged. For example, counts [3,1] here and [0,4] elsewhere
						// with N = 8 give purity (3+4)/8 = 0.875.
						purityCs[index] = computePurity(thisCnt, otherCnt, N4ThisVar);
						sumMax[index] += getMaxNum(thisCnt);
					
						/*compute IYX*/
						int[] cntOfXL = cntOfX.get(j);
						for (int j2=0; j2 < thisCnt.length; j2++) {
							double tempIYX = 
								computeIYX(thisCnt[j2], thisClusterEntry.getN(), 
									cntOfXL[j2], N4ThisVar);
							IYX[index] += tempIYX;
							IYXC[index] += tempIYX;
							IYXC[index] += 
								computeIYX(otherCnt[j2], othersClusterEntry.getN(), 
									cntOfXL[j2], N4ThisVar);
							/*sum TPs for RI, FMeasure*/
							double tempFJLS = computeNumOfCombine(thisCnt[j2], 2);
							// Pairs in this cluster that share a category are true positives.
							TPs[index] += tempFJLS;
							TPsC[index] += tempFJLS;
							TPsC[index] += computeNumOfCombine(otherCnt[j2], 2);
						}//for j2
						
						/*compute NMI*/
						HYC = -computeHYC(thisClusterEntry.getN(), clusterEntry.getN());
						HYC -= computeHYC(othersClusterEntry.getN(), clusterEntry.getN());
						// NMI = 2 I(Y;X) / (H(Y) + H(X)) for the two-group split. HX is the
						// variable's entropy over all records.
						NMICs[index] = IYXC[index] * 2.0 / (HYC + HX[index]);
						
						// Summed over clusters, this gives the pairs placed in the same cluster,
						// TP + FP. It is added once per evaluation variable slot.
						TPAndFPs[index] += computeNumOfCombine(thisClusterEntry.getN(), 2);
						
						/*compute RI for cluster C*/
						double TPAndFPsC = 0.0;
						TPAndFPsC += computeNumOfCombine(thisClusterEntry.getN(), 2);
						TPAndFPsC += computeNumOfCombine(othersClusterEntry.getN(), 2);
						RIndexCs[index] = computeRIndex(TPAndFPsC, TPsC[index], 
								TPAndFNs[index], TPFPFNTN);
						
						/*compute FMeasure for cluster C*/
						FMeasureCs[index] = computeFMeasure(TPAndFPsC, TPsC[index], 
								TPAndFNs[index], settings.getFmeasure_beta());
						
						index++;
					}//for j
				}
			}//if catVar and cluster
			
			if (null != evaContIndex && null != newCatEvaCntIndex 
					&& null != oneClu.getEntry4ContEvaluationFields()) {
				CFEntry thisEvaEntry = oneClu.getEntry4ContEvaluationFields();
				CFEntry othersClusterEntry = null;
				for (int j=0; j < keys.size(); j++) {
					if (i != j) {
						ExterEvalDSIIOneClusterResult tempOneClu = 
								oneModelOut.getResOneModel().get(keys.get(j));
						if (null == othersClusterEntry) {
							othersClusterEntry = tempOneClu.getEntry4ContEvaluationFields().clone();
						} else {
							othersClusterEntry.merge(tempOneClu.getEntry4ContEvaluationFields());
						}
					}
				}//for
				if (null == othersClusterEntry) {
					// With a single cluster the other group is empty.
					othersClusterEntry = thisEvaEntry.clone();
					othersClusterEntry.reset();
				}
				
				List<int[]> cntOfThisCluster = 
						CMEUtils.getCatFrequency(newCatEvaCntIndex, thisEvaEntry.getNB());
				List<int[]> cntOfOtherCluster = 
						CMEUtils.getCatFrequency(newCatEvaCntIndex, othersClusterEntry.getNB());
				List<int[]> cntOfX = 
						CMEUtils.getCatFrequency(newCatEvaCntIndex, evaEntry.getNB());
				
				N = thisEvaEntry.getN() + othersClusterEntry.getN();
				
				if (cntOfThisCluster.size() == cntOfOtherCluster.size() 
						&& cntOfThisCluster.size() == evaContIndex.length) {
					int startIndex = 0;
					for (int j=startIndex; j < cntOfThisCluster.size(); j++) {
						int[] thisCnt = cntOfThisCluster.get(j);
						int[] otherCnt = cntOfOtherCluster.get(j);
						long N4ThisVar = N;
						purityCs[index] = computePurity(thisCnt, otherCnt, N4ThisVar);
						sumMax[index] += getMaxNum(thisCnt);
					
						/*compute IYX*/
						int[] cntOfXL = cntOfX.get(j);
						for (int j2=0; j2 < thisCnt.length; j2++) {
							double tempIYX = 
								computeIYX(thisCnt[j2], thisEvaEntry.getN(), 
									cntOfXL[j2], N4ThisVar);
							IYX[index] += tempIYX;
							IYXC[index] += tempIYX;
							IYXC[index] += 
								computeIYX(otherCnt[j2], othersClusterEntry.getN(), 
									cntOfXL[j2], N4ThisVar);
							/*sum TPs for RI, FMeasure*/
							double tempFJLS = computeNumOfCombine(thisCnt[j2], 2);
							TPs[index] += tempFJLS;
							TPsC[index] += tempFJLS;
							TPsC[index] += computeNumOfCombine(otherCnt[j2], 2);
						}//for j2
						
						/*compute NMI*/
						HYC = -computeHYC(thisEvaEntry.getN(), clusterEntry.getN());
						HYC -= computeHYC(othersClusterEntry.getN(), clusterEntry.getN());
						NMICs[index] = IYXC[index] * 2.0 / (HYC + HX[index]);
						
						TPAndFPs[index] += computeNumOfCombine(thisClusterEntry.getN(), 2);
						
						/*compute RI for cluster C*/
						double TPAndFPsC = 0.0;
						TPAndFPsC += computeNumOfCombine(thisClusterEntry.getN(), 2);
						TPAndFPsC += computeNumOfCombine(othersClusterEntry.getN(), 2);
						RIndexCs[index] = computeRIndex(TPAndFPsC, TPsC[index], 
								TPAndFNs[index], TPFPFNTN);
						
						/*compute FMeasure for cluster C*/
						FMeasureCs[index] = computeFMeasure(TPAndFPsC, TPsC[index], 
								TPAndFNs[index], settings.getFmeasure_beta());
						
						index++;
					}//for j
				}
			}//if contVar & cluster
			
			/*set output in cluster*/
			clusterOutput.setPurity(purityCs);
			clusterOutput.setNMI(NMICs);
			clusterOutput.setRI(RIndexCs);
			clusterOutput.setFMeasure(FMeasureCs);
		}
		
		purity = ArrayUtils.div(sumMax, N);
		
		/*compute NMI*/
		NMI = new double[HX.length];
		for (int i=0; i < HX.length; i++) {
			// The overall NMI uses the HY accumulated across all clusters.
			NMI[i] = IYX[i] * 2.0 / (HY + HX[i]);
		}
		
		/*compute RI*/
		RI = new double[TPs.length];
		for (int i=0; i < TPs.length; i++) {
			RI[i] = computeRIndex(TPAndFPs[i], TPs[i], TPAndFNs[i], TPFPFNTN);
		}
		
		/*compute FMeasure*/
		FMeasure = new double[TPs.length];
		for (int i=0; i < TPs.length; i++) {
			FMeasure[i] = computeFMeasure(TPAndFPs[i], TPs[i], TPAndFNs[i], 
					settings.getFmeasure_beta());
		}
	}//computeExternalEvaluation()
    
	/**
	 * Given counts of one categorical variables in one cluster and in others,
	 * compute purity
	 * 
	 * @param cntOfThisCluster4OneVar	counts of one categorical variables in one cluster
	 * @param cntOfOtherCluster4OneVar	counts of one categorical variables in others
	 * @param N	number of records
	 * @return	Double.NaN if failed
	 */
	private double computePurity(int[] cntOfThisCluster4OneVar,
			int[] cntOfOtherCluster4OneVar, long N) {
		double purity = Double.NaN;
		int maxC1 = 0;
		int maxC2 = 0;
		
		if (null != cntOfThisCluster4OneVar && null != cntOfOtherCluster4OneVar 
				&& cntOfThisCluster4OneVar.length > 0 
				&& cntOfThisCluster4OneVar.length == cntOfOtherCluster4OneVar.length) {
			maxC1 = getMaxNum(cntOfThisCluster4OneVar);
			maxC2 = getMaxNum(cntOfOtherCluster4OneVar);
			// Adds the majority-category count of each group. It returns NaN when either count
			// array is null or empty, or when their lengths differ.
			purity = (double)(maxC1 + maxC2) / N;
		}
		
		return purity;
	}
	
	/**
	 * Get all the clusters' summary CFEntries
	 * 
	 * @param oneModelOut	output for one model of map reduce
	 * @return	all the clusters' summary CFEntries
	 */
	private CFEntry getAllClusteringEntry(ExterEvalDSIIOneModelResult oneModelOut) {
		List<Integer> keys = new ArrayList<Integer>(oneModelOut.getResOneModel().keySet());
		/*sort red keys with ascending order*/
		Collections.sort(keys);
		
		CFEntry clusterEntry = null;
		for (int i=0; i < keys.size(); i++) {
			ExterEvalDSIIOneClusterResult oneClu = oneModelOut.getResOneModel().get(keys.get(i));
			if (null != oneClu.getEntry()) {
				if (null == clusterEntry) {
					clusterEntry = oneClu.getEntry().clone();
				} else {
					clusterEntry.merge(oneClu.getEntry());
				}
			}
		}
		return clusterEntry;
	}
	
	/**
	 * Get all the CFEntries for external evaluation variables
	 * 
	 * @param oneModelOut	output for one model of map reduce
	 * @return	CFEntries for external evaluation variables
	 */
	private CFEntry getAllEvaEntry(ExterEvalDSIIOneModelResult oneModelOut) {
		List<Integer> keys = new ArrayList<Integer>(oneModelOut.getResOneModel().keySet());
		/*sort red keys with ascending order*/
		Collections.sort(keys);
		
		CFEntry evaEntry = null;
		for (int i=0; i < keys.size(); i++) {
			ExterEvalDSIIOneClusterResult oneClu = oneModelOut.getResOneModel().get(keys.get(i));
			if (null != oneClu.getEntry4ContEvaluationFields()) {
				if (null == evaEntry) {
					evaEntry = oneClu.getEntry4ContEvaluationFields().clone();
				} else {
					evaEntry.merge(oneClu.getEntry4ContEvaluationFields());
				}
			}
		}
		return evaEntry;
	}
	
	/**
	 * Compute the entropy HX of each external evaluation variable
	 * 
	 * @param clusterEntry	summary CFEntry for all clusters
	 * @param evaEntry	summary CFEntry for the continuous evaluation variables
	 * @param catVarCntIndex	counting index of the categorical variables
	 * @param newCatEvaCntIndex	counting index of the continuous evaluation variables
	 * @return	HX for each external evaluation variable
	 */
	private double[] getHX(CFEntry clusterEntry, CFEntry evaEntry, 
			int[] catVarCntIndex, int[] newCatEvaCntIndex) {
		double[] HX = new double[getTotalNumEval()];
		Arrays.fill(HX, 0.0);
		int[] evaCatIndex = settings.getEvaluationCatIndex();
		
		int index = 0;
		if (null != evaCatIndex && null != catVarCntIndex 
				&& null != clusterEntry) {
			// Categorical HX comes from the all-cluster entry and uses the same last-k window as
			// the main loop.
			List<int[]> cntOfX = CMEUtils.getCatFrequency(catVarCntIndex, clusterEntry.getNB());
			
			int startIndex = cntOfX.size() - evaCatIndex.length;
			for (int j=startIndex; j < cntOfX.size(); j++) {
				int[] cntOfXL = cntOfX.get(j);
				for (int j2=0; j2 < cntOfXL.length; j2++) {
					// Empty categories are skipped, so 0 ln 0 adds nothing.
					if (cntOfXL[j2] > 0) {
						double phaDevN = (double)cntOfXL[j2] / clusterEntry.getN();
						HX[index] -= phaDevN * Math.log(phaDevN);
					}
				}
				index++;
			}//for j
		}
		
		if (null != evaEntry && null != newCatEvaCntIndex) {
			// Continuous evaluation variables are counted on the merged evaluation entry, filling
			// slots after the categorical ones.
			List<int[]> cntOfX = CMEUtils.getCatFrequency(newCatEvaCntIndex, evaEntry.getNB());
			
			for (int j=0; j < cntOfX.size(); j++) {
				int[] cntOfXL = cntOfX.get(j);
				for (int j2=0; j2 < cntOfXL.length; j2++) {
					if (cntOfXL[j2] > 0) {
						double phaDevN = (double)cntOfXL[j2] / evaEntry.getN();
						HX[index] -= phaDevN * Math.log(phaDevN);
					}
				}
				index++;
			}
		}
		return HX;
	}
	
	/**
	 * Compute TP + FN of each external evaluation variable
	 * 
	 * @param clusterEntry	summary CFEntry for all clusters
	 * @param evaEntry	summary CFEntry for the continuous evaluation variables
	 * @param catVarCntIndex	counting index of the categorical variables
	 * @param newCatEvaCntIndex	counting index of the continuous evaluation variables
	 * @return	TP + FN for each external evaluation variable
	 */
	private double[] getTPAndFPs(CFEntry clusterEntry, CFEntry evaEntry, 
			int[] catVarCntIndex, int[] newCatEvaCntIndex) {
		double[] TPAndFNs = ArrayUtils.newArray(0.0, getTotalNumEval());
		int[] evaCatIndex = settings.getEvaluationCatIndex();
		
		int index = 0;
		if (null != evaCatIndex && null != catVarCntIndex 
				&& null != clusterEntry) {
			List<int[]> cntOfX = CMEUtils.getCatFrequency(catVarCntIndex, clusterEntry.getNB());
			int startIndex = cntOfX.size() - evaCatIndex.length;
			for (int j=startIndex; j < cntOfX.size(); j++) {
				int[] cntOfXL = cntOfX.get(j);
				for (int j2=0; j2 < cntOfXL.length; j2++) {
					if (cntOfXL[j2] > 0) {
						TPAndFNs[index] += computeNumOfCombine(cntOfXL[j2], 2);
					}
				}
				index++;
			}//for j
		}
		
		if (null != evaEntry && null != newCatEvaCntIndex) {
			List<int[]> cntOfX = CMEUtils.getCatFrequency(newCatEvaCntIndex, evaEntry.getNB());
			
			for (int j=0; j < cntOfX.size(); j++) {
				int[] cntOfXL = cntOfX.get(j);
				for (int j2=0; j2 < cntOfXL.length; j2++) {
					if (cntOfXL[j2] > 0) {
						TPAndFNs[index] += computeNumOfCombine(cntOfXL[j2], 2);
					}
				}
				index++;
			}
		}
		return TPAndFNs;
	}
	
	/**
	 * Get the total numbers of external evaluation variables
	 * include categorical variables and continuous variables
	 * 
	 * @return	the total number of external evaluation variables
	 */
	private int getTotalNumEval() {
		int[] evaCatIndex = settings.getEvaluationCatIndex();
		int[] evaContIndex = settings.getEvaluationContIndex();
		
		int totalNumEvalFileds = 0;
		if (null != evaCatIndex) {
			totalNumEvalFileds += evaCatIndex.length;
		}
		if (null != evaContIndex) {
			totalNumEvalFileds += evaContIndex.length;
		}
		
		return totalNumEvalFileds;
	}
	
	/**
	 * Compute IYX = p(yj, xl) ln(N * p(yj, xl) / (p(yj) * p(xl)))
	 * Given numbers of omega j and phi l in one categorical lineage and in X,
	 * compute IYX under assumption of independence.
	 * 
	 * @param numOmgJAndPhiL	number of omegaJ and phiL (N(yj, xl))
	 * @param numOmgJ	number of omegaJ (N(yj))
	 * @param phiL	number of phiL (N(xl))
	 * @param N	number of records
	 * @return	mutual information, 0 if wrong inputs
	 */
	private double computeIYX(long numOmgJAndPhiL, long numOmgJ, long phiL, long N) {
		double result = 0.0;
		if (numOmgJAndPhiL > 0L && numOmgJ > 0L 
				&& phiL > 0L && N > 0L) {
			// Term (n_jl/N) ln(N n_jl / (n_j n_l)). For example, n_jl=2, n_j=4, n_l=2, N=8 gives
			// 0.25 ln 2 ≈ 0.173. Any zero count contributes 0, matching 0 ln 0 = 0.
			result = (double)numOmgJAndPhiL / N * 
					Math.log((double)N * numOmgJAndPhiL / (numOmgJ * phiL));
		}
		return result;
	}
	
	/**
	 * Compute p(yj)ln(p(yj)), the negative of HY
	 * Given numbers of omega j in one categorical lineage and in X,
	 * compute HY under assumption of independence.
	 * 
	 * @param numOmgJ	number of omegaJ (N(yj))
	 * @param N	number of records
	 * @return	p(yj)ln(p(yj)), 0 if wrong inputs
	 */
	private double computeHYC(long numOmgJ, long N) {
		double HYC = 0.0;
		if (numOmgJ > 0L && N > 0L) {
			double omgDivN = (double)numOmgJ / N;
			// Returns p ln p, not its negative. Callers subtract it to build the entropy.
			HYC = omgDivN * Math.log(omgDivN);
		}
		return HYC;
	}
	
	/**
	 * Get the index of categorical fields
	 * 
	 * @return	  the index of categorical fields
	 */
	private int[] getCatVarInx() {
		List<OneModelFieldIndex> modelFields = settings.getModelSetting();
		int[] catVarIndex = null;
		if (null != modelFields && modelFields.size() > 0) {
			// Only the first model setting supplies the index. A null or empty list returns null,
			// which disables the categorical block.
			catVarIndex = modelFields.get(0).getCatVarIndex();
		}
		return catVarIndex;
	}
	
	/**
	 * Get the index of categorical fields for counting
	 * 
	 * @return	  the index of categorical fields
	 */
	private int[] getCatVarCntInx() {
		List<OneModelFieldIndex> modelFields = settings.getModelSetting();
		int[] catVarCntIndex = null;
		if (null != modelFields && modelFields.size() > 0) {
			catVarCntIndex = modelFields.get(0).getCatVarCntIndex();
		}
		return catVarCntIndex;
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
	 * Compute the number of combine(m, n);
	 * 
	 * return	0 if wrong input values
	 */
	private double computeNumOfCombine(long m, long n) {
	    // Returns 0 when m < n, so C(0,2) and C(1,2) add no pairs. When m == n, n shrinks to 0 and
	    // the result is 1.
	    if(m < n || m < 0 || n < 0) return 0;
	    // Using the smaller of n and m-n gives the same value in fewer loop steps.
	    n = n < (m - n) ? n : (m -n);
	    long result = 1;
	    for(int i = 1; i <= n; i++)
	    {
	        // Multiplying before dividing keeps every step exact. After step i the result is
	        // C(m,i), so result * m is always divisible by i. For example, C(5,2) goes 1*5/1 = 5,
	        // then 5*4/2 = 10.
	        result =result * m-- / i;
	    }
	    return result;
	}//computeNumOfCombine()
	
	/**
	 * Compute RI = (n(n-1) / 2 + 2TP - TPFP - TPFN) / (n(n-1) / 2)
	 * 
	 * @param TPAndFP	TP + FP
	 * @param TP	TP
	 * @param TPAndFN	TP + FN
	 * @param TPFPFNTN	TP + FP + FN + TN
	 * @return	RI
	 */
	private double computeRIndex(double TPAndFP, double TP, double TPAndFN, 
			double TPFPFNTN) {
		// For example, 10 pairs, TP=2 and TP+FP = TP+FN = 4 give (10+4-8)/10 = 0.6.
		return (TPFPFNTN + 2.0 * TP - TPAndFP - TPAndFN) / TPFPFNTN;
	}
	
	/**
	 * Compute FMeasure of one categorical variable
	 * 
	 * @param TPAndFP
	 * @param TP
	 * @param TPAndFN
	 * @param beta
	 * @return	Double.NaN if wrong vals; required variables
	 */
	private double computeFMeasure(double TPAndFP, double TP, double TPAndFN,
			double beta) {
		// Any zero count gives NaN instead of dividing by zero or reporting an F of 0.
		if (TPAndFP <= 0 || TPAndFN <= 0 || TP <= 0) {
			return Double.NaN;
		}
		
		double p, r;
		
		p = TP / TPAndFP;
		r = TP / TPAndFN;
		
		double betaSqu = Math.pow(beta, 2.0);
		
		// Beta weights recall against precision, and beta = 1 gives their harmonic mean. For
		// example, p = 0.5 and r = 1 give 2*0.5/1.5 ≈ 0.667.
		return (betaSqu + 1) * p * r / (betaSqu * p + r);
	}
	
	/**
	 * Get maximum int number from an array of integers.
	 * 
	 * @param x		an array of integers
	 * @return		0 if x is null or empty
	 */
	private int getMaxNum(int[] x) {
		// A null or empty array counts as a majority of 0.
		if (null == x || x.length == 0) {
			return 0;
		}
		return ArrayUtils.max(x);
	}

}
