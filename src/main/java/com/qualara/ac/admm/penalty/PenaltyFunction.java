package com.qualara.ac.admm.penalty;

import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.admm.setting.OptimSettings;
import com.qualara.ac.admm.utils.ADMMUtils;
import com.qualara.math.MissingValue;

import java.util.List;

/**
 * The PenaltyFunction class contains the function to
 *				 compute penalty function for particular block parameter and 
 *				 compute common parameter z by solving a regularized minimization problem
 */
public class PenaltyFunction {
	public String copyright ()
	{
	    return "Copyright IBM Corp. 2011";
	}

	/** optimization settings */
	private OptimSettings optimSettings = null;
	
	/** The number of blocks */
	private int nBlocks = 0;
	/** The number of parameters */
	private int nParams = 0;

	/** The penalty type */
	OptimSettings.PenaltyType penaltyType = OptimSettings.PenaltyType.NoPenalty;
	
	/** The number of groups */
	private int nGroups = 1;
	/** Starting parameters for each group
	 * first: type of penalty
	 * second: index of the first parameter for each group
	 */
	List<Tuple2<OptimSettings.PenaltyType, Integer>> startParams = null;
	
	/** The groups with no penalty */
	private int[] noPenaltyGroups = null;

	/** The starting position of penalty groups.
	 * Recorded on length of nGroups, indicate the starting position of each penalty group.
	 */
	int [] groupStart = null;
	
	/** The length of penalty groups. */
	int [] groupLength = null;

	/** The lambda value */
	double lambda = MissingValue.getMissing();

	/** The lambda1 value */
	double lambda1 = MissingValue.getMissing();
	
	/** The lambda2 value */
	double lambda2 = MissingValue.getMissing();
	
	/** The rho value */
	double rho = MissingValue.getMissing();
	
	/**
	 * Constructor for PenaltyFunction
	 * 
	 * @param optimSettings  The optimization settings from OptimSettings class
	 * @param nBlocks  The number of blocks
	 */
	public PenaltyFunction(OptimSettings optimSettings, int nBlocks) {
		// Checks the group settings and caches the values needed by the penalty and z updates.
		// Throws ACException when the group layout is invalid.
		this.optimSettings = optimSettings;
		this.nBlocks = nBlocks;
		
		nParams = this.optimSettings.getNumberOfParameters();
		penaltyType = this.optimSettings.getPenaltyType();

		noPenaltyGroups = this.optimSettings.getNoPenaltyGroups();
		startParams = this.optimSettings.getPenaltyGroupStartingParams();
		// Without starting parameters there is one group, and no group arrays are built.
		if(startParams != null)
			nGroups = startParams.size();

		if(penaltyType != OptimSettings.PenaltyType.NoPenalty && noPenaltyGroups != null){
			// noPenaltyGroups has to be non-negative and in a strictly increasing order
			int nNoPenalty = noPenaltyGroups.length;
			// This expects at least one entry. For example, {0, 2, 5} passes, while {2, 2} or {-1}
			// fails.
			boolean partialValid = noPenaltyGroups[0] >= 0;
			if(nNoPenalty > 1){
				for(int i = 1; i < nNoPenalty; i++){
					partialValid = partialValid && (noPenaltyGroups[i] > noPenaltyGroups[i-1]);
				}
			}
			if(!partialValid) throw new ACException(ACMessages.REGR_INTERNAL_ERROR);
		}
		
		// With no penalty or a single group, groupStart and groupLength stay null and are passed
		// on to ADMMUtils as null.
		if(penaltyType != OptimSettings.PenaltyType.NoPenalty && nGroups > 1){
			// the starting positions of groups have to be in a strictly increasing order
			// the length of each group has to be positive
			groupStart = new int[nGroups];
			groupLength = new int[nGroups];
			Tuple2<OptimSettings.PenaltyType, Integer> curTuple = startParams.get(0);
			for(int iGroup = 0; iGroup < nGroups-1; iGroup++){
				Tuple2<OptimSettings.PenaltyType, Integer> nextTuple = startParams.get(iGroup + 1);
				groupStart[iGroup]  = curTuple.second;
				// A group ends where the next one starts. For example, starts 0, 3, 7 with nParams
				// 10 give lengths 3, 4 and 3.
				groupLength[iGroup] = nextTuple.second - curTuple.second;
				curTuple = nextTuple;
			}
			// handle the last group
			groupStart[nGroups-1] = curTuple.second;
			groupLength[nGroups-1] = nParams - curTuple.second;
			
			// A start that is not strictly increasing, or a last start at or beyond nParams, gives
			// a length of zero or less and is rejected.
			boolean groupValid = groupLength[0] > 0;
			for(int iGroup = 1; iGroup < nGroups; iGroup++){
				groupValid = groupValid && (groupStart[iGroup] > groupStart[iGroup-1]);
				groupValid = groupValid && (groupLength[iGroup] > 0);
			}
			if(!groupValid) throw new ACException(ACMessages.REGR_INTERNAL_ERROR);
		}
		
		// These are read for every penalty type; only the ones the chosen type uses matter.
		lambda = this.optimSettings.getLambda();
		lambda1 = this.optimSettings.getLambda1();
		lambda2 = this.optimSettings.getLambda2();
		rho = this.optimSettings.getRho();
	}

	/** 
	 * Compute the penalty function based on penalty type
	 * 
	 * @param z  The global variable, i.e. z
	 * @return double  The penalty function value
	 */
	public double computePenalty(double [] z){
		// The result stays missing when z does not have nParams entries.
		double result = MissingValue.getMissing();
		if(nParams == z.length){
			if(penaltyType == OptimSettings.PenaltyType.NoPenalty){
					result = ADMMUtils.computePenaltyNone();
			}else
			if(penaltyType == OptimSettings.PenaltyType.L1Regularization){
					result = ADMMUtils.computePenaltyL1(z, lambda, groupStart, groupLength, noPenaltyGroups);
			}else
			if(penaltyType == OptimSettings.PenaltyType.L2Regularization){
					result = ADMMUtils.computePenaltyL2(z, lambda, groupStart, groupLength, noPenaltyGroups);
			}else
			if(penaltyType == OptimSettings.PenaltyType.L1PlusL2Regularization){
					result = ADMMUtils.computePenaltyL1PlusL2(z, lambda1, lambda2, groupStart, groupLength, noPenaltyGroups);
			}
		}
		return result;
	}
	
	/**
	 * Compute common parameter z by solving a regularized minimization problem
	 * 
	 * @param z  The global variable, i.e. z
	 * @param xHat  The xHat input of the z update
	 * @param uHat  The uHat input of the z update
	 * 
	 * @return boolean  true if the array lengths match the number of parameters, false otherwise
	 */
	public boolean computeZ(double [] z, double [] xHat, double [] uHat){
		// z is overwritten in place. When any length differs from nParams, z is left unchanged and
		// false is returned.
		boolean result = (nParams == z.length) && (nParams == xHat.length) && (nParams == uHat.length);
		if(result){
			if(penaltyType == OptimSettings.PenaltyType.NoPenalty){
				ADMMUtils.computeCommonZNone(z, xHat, uHat);
			}else
			if(penaltyType == OptimSettings.PenaltyType.L1Regularization){
					ADMMUtils.computeCommonZL1(z, xHat, uHat, lambda, nBlocks, rho, groupStart, groupLength, noPenaltyGroups);
			}else
			if(penaltyType == OptimSettings.PenaltyType.L2Regularization){
					ADMMUtils.computeCommonZL2(z, xHat, uHat, lambda, nBlocks, rho, groupStart, groupLength, noPenaltyGroups);
			}else
			if(penaltyType == OptimSettings.PenaltyType.L1PlusL2Regularization){
					ADMMUtils.computeCommonZL1PlusL2(z, xHat, uHat, lambda1, lambda2, nBlocks, rho, groupStart, groupLength, noPenaltyGroups);
			}
		}
		return result;
	}
}
