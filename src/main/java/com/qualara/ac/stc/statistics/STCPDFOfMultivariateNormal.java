package com.qualara.ac.stc.statistics;

import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.statistics.CCBitSet;

import java.util.Arrays;

/**
 * compute the log(P(yj|bj,sigma,Zj,beta))
 * 
 *
 */
public class STCPDFOfMultivariateNormal {
	public String copyright(){
		return "Copyright Acme Analytics 2011";
	}
	
	/**
	 * Scratch matrix shared by all calls; each call overwrites it, so one instance cannot serve
	 * overlapping calls.
	 */
	private DenseSymMatrix varianceInvJk = null;
	private double[] det = new double[2];
	private double tol = 1e-15;
	private boolean isScale = true;
	
	public STCPDFOfMultivariateNormal(double computeTol, boolean isScale){
		tol = computeTol;
		this.isScale = isScale;
	}
	
	/**
	 * compute log(P(yj|bj,sigma,Zj,beta))
	 * @param bJ
	 * @param betaK
	 * @param varianceJk
	 * @return
	 */
	public double computeLog(double[] bJ, double[] betaK, DenseSymMatrix varianceJk){
		double result = Double.NaN;
		
		//varianceJk must not be modified, so work on a copy of it
		if(varianceInvJk == null)
			varianceInvJk = new DenseSymMatrix(varianceJk.getNRows());
		else
			varianceInvJk.clear();
		// Work on a copy, because the sweep and changeSign below alter the matrix in place.
		System.arraycopy(varianceJk.getMatrix(), 0, varianceInvJk.getMatrix(), 0, varianceInvJk.getMatrix().length);
		Arrays.fill(det, 0);
		int res = varianceInvJk.computeDeterminant(tol,det);
		
		CCBitSet redunent = new CCBitSet();
		boolean logBefore = true;
		boolean checkCond = true;
		double[] sumOfLogs = new double[1];
		// If computeDeterminant returns -1, the result stays NaN. Otherwise the determinant is
		// det[0]*10^det[1], e.g. 2.5 and 3 give 2500.
		if(res != -1){
			//compute the determinate of the varianceJk
			double determinate = det[0]*Math.pow(10, det[1]);
			
			//compute varianceJk^-1
			varianceInvJk.sweepOnMany(varianceInvJk.getNRows(), tol, logBefore, redunent, 
					sumOfLogs, checkCond, null);			
			
			varianceInvJk.changeSign();
				
			// compute bJ- betaK
			double[] inpVec = new double[betaK.length];
			for(int i=0; i<inpVec.length; i++){
				if(isScale){
					inpVec[i] = bJ[i+1] - betaK[i];
				}
				else{
					inpVec[i] = bJ[i] - betaK[i];
				}
			}
			
			//compute the rest part in the brackets
			double restpart = varianceInvJk.computeVSV(inpVec);
			// The quadratic form of (bJ - betaK) is scaled by -1/2.
			restpart /= -2.0;
			
			//compute the left part before the bracket
			result = Math.sqrt(determinate);
			// These steps give -0.5*log(det), e.g. det 4 gives -log 2 ≈ -0.693: the log of the
			// normal density's factor 1/sqrt(det).
			result = 1.0/result;
			result = Math.log(result);  
			
			result += restpart;
		}
		
		return result;
	}
	
	/**
	 * compute the const part in the formula
	 * @param bJlenth
	 * @return
	 */
	public static double computeConstLog(int bJlenth){
		double result = Double.NaN;
		
		// -(n/2)*log(2*pi), e.g. n = 2 gives about -1.838.
		result = Math.log(2*Math.PI);
		result *= bJlenth;
		result /= 2.0;
		
		return -result;
	}
}
