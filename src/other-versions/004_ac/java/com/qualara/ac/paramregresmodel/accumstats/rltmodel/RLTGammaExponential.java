package com.qualara.ac.paramregresmodel.accumstats.rltmodel;

import com.qualara.ac.paramregresmodel.accumstats.RLTDistFunc;
import com.qualara.ac.paramregresmodel.base.FuncCompUtil;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.statistics.CCBitSet;
import com.qualara.math.statistics.DistributionFunctions;

/**
 * The class defines the relative lost time function for 
 * the t|exponential-gamma distribution function.
 */
public class RLTGammaExponential extends RLTDistFunc {

	private double[/* RowNo */] t1;

	private double[/* RowNo */] t2;

	private double sigma;

	private double theta;

	//theta Squared.
	private double thetaSqr;

	//theta Cubed.
	private double theta3Times;

	private double alpha;

	//alpha * designMatrix_x, log of lambda
	private double gamma;

	//design matrix index
	private int[] index;

	//design matrix value
	private double[] values;

	private int[/* rowNo */] status;

	//sum of status.
	private int statusSum;

	//sum of H * (t1 - t2)
	private double diffOfTime;

	//1 - theta * sum(log(S(t2)/S(t1)))
	private double divOfSurFunc;

	//zero protection to avoid NaN due to numeric.
	private double tolerance;

	/**
	 * Updates the state used to calculate the LL and its derivatives.
	 * 
	 * @param status This parameter represents censor status in the current data set.
	 * @param redun This parameter represents HEVAL_REDUN.
	 * 
	 * @param t1 Parameter represents leading edge in the current data set.
	 * @param t2 Parameter represents trailing edge in the current data set.
	 * @param sigma This parameter is simply the scaling parameter for exponential 
	 * distribution function.
	 * 
	 * @param theta This parameter is the heterogeneity variance of the overall gamma 
	 * distribution function.
	 * 
	 * @param gamma This parameter is alpha * designMatrix_x, the log of lambda 
	 * for the exponential case.
	 * 
	 * @param index This is the index for design matrix.
	 * @param values This is the values for design matrix.
	 * @param tolerance Value used in place of a zero survival function.
	 */
	@Override
	public void update(final int[]  status, final CCBitSet redun,
			final double[/* RowNo */] t1,final double[/* RowNo */] t2, final double sigma, final double theta, final double gamma,
			final int[] index, final double[] values, final double tolerance) {		

		this.t1 = t1;
		this.t2 = t2;
		this.sigma = sigma;
		this.theta = theta;
		// Powers of theta are cached once per update for the theta derivatives.
		this.thetaSqr = theta * theta;
		this.theta3Times = thetaSqr * theta;
		this.gamma = gamma;
		this.index = index;
		this.values = values;
		this.status = status;
		this.tolerance = tolerance;

		// These three sums read the fields assigned above, and divOfSurFunc also needs theta and
		// tolerance, so all assignments must come first.
		this.statusSum = computeStatusSum();	
		this.diffOfTime = computeDiffOfTime();	
		this.divOfSurFunc = computeDivOfSurFunc();
	}
	
	@Override
	public double computeLL() {
		
		double result = Double.NaN;

		//term1 :  sum(logH for status != 0)
		final double term1 = sumLogFunctionHOfT2();

		//term2 : (1/theta+statusSum)*log(divOfSurFunc) 
		final double term2 = (1.0 / theta + statusSum) * Math.log(divOfSurFunc);

		//term3 : statusSum*log(theta)
		final double term3 = statusSum * Math.log(theta);

		//term4 : log(gamma(1/theta+statusSum))
		final double term4 = DistributionFunctions.spssdnlgam(1.0 / theta
				+ statusSum);

		//term5 : log(gamma(1/theta))
		final double term5 = DistributionFunctions.spssdnlgam(1.0 / theta);

		// Finite only when theta > 0 (log and log-gamma of 1/theta) and divOfSurFunc > 0;
		// otherwise the log terms give NaN or infinity.
		result = term1 - term2 + term3 + term4 - term5;
		
		return result;
	}
	
	@Override
	public void computeGradient(double[] gradient) {
		//1.  First order derivatives for INTERCEPT 
		update1stDerivForIntercept(gradient);	
		
		//2.  First order derivatives for ALPHA
		update1stDerivForAlpha(gradient);
		
		//3.  First order derivatives for THETA.
		update1stDerivForTheta(gradient);
		
	}
	
	@Override
	public void computeHessian(DenseSymMatrix hessian) {
		//1.  Seond order derivatives for ALPHA 
		update2ndDerivForAlpha(hessian);
		
		//2.  Second order derivatives for INTERCEPT.
		update2ndDerivForIntercept(hessian);		
		
		//3.  Seond order derivatives for INTERCEPT AND ALPHA
		update2ndDerivForInterceptAndAlpha(hessian);
		
		//4.  Seond order derivatives for INTERCEPT AND THETA
		update2ndDerivForInterceptAndTheta(hessian);
		
		//5.  Seond order derivatives for THETA 
		update2ndDerivForTheta(hessian);
		
		//6.  Seond order derivatives for ALPHA AND THETA
		update2ndDerivForAlphaAndTheta(hessian);
	}
	
	/**
	 * Computes the sum of log H for all subjects whose 
	 * status is non-zero.
	 * 
	 * @return sum of log H for all subjects whose 
	 * status is non-zero.
	 */
	protected double sumLogFunctionHOfT2(){
		double result = 0d;

		for (int i = 0; i < status.length; i++) {
			if (status[i] != 0) {
				// H depends only on gamma, not on the row, so every row with non-zero status adds
				// the same value.
				result += FuncCompUtil.exponentialLogFunctionH(gamma);
			}
		}
		return result;		
	}
	
	/**
	 * Computes the sum of all status. 
	 * 
	 * @return the sum of all status. 
	 */
	protected int computeStatusSum(){
		int result = 0;

		for (int i : status) {
			result += i;
		}
		return result;
	}
	
	/**
	 * Computes the sum of H * (t1 - t2) over all observations.
	 * 
	 * @return the sum of H * (t1 - t2) over all observations. 
	 */
	protected double computeDiffOfTime(){
		double result = 0d;

		for (int i = 0; i < t1.length; i++) {
			// H is the same for every row, so this equals H times the summed (t1 - t2).
			result += FuncCompUtil.exponentialFunctionH(gamma) * (t1[i] - t2[i]);
		}
		return result;
	}
	
	/**
	 * Computes 1 - theta * sum(log(S(t2)/S(t1))). 
	 *  
	 * @return 1 - theta * sum(log(S(t2)/S(t1))). 
	 */
	protected double computeDivOfSurFunc(){
		double result = 0d;

		for (int i = 0; i < t1.length; i++) {

			// Survival at the trailing edge is the numerator of the ratio.
			double mol = FuncCompUtil.exponentialFunctionS(FuncCompUtil
					.exponentialFunctionH(gamma), t2[i]); // t2 = trailing edge

			//zero protection to avoid NaN due to numeric.
			mol = (mol == 0d) ? tolerance : mol;

			double den = FuncCompUtil.exponentialFunctionS(FuncCompUtil
					.exponentialFunctionH(gamma), t1[i]); // t1 = leading edge

			//zero protection to avoid NaN due to numeric.
			den = (den == 0d) ? tolerance : den;

			// If both survivals were zero, both become tolerance, so the ratio is 1 and the row
			// adds 0.
			result += Math.log(mol / den);
		}
		
		// With theta = 0 the result is exactly 1 whatever the survivals.
		result = 1d - theta * result; 		
				
		return result;
	}
	
	//1.  First order derivatives for INTERCEPT. 
	protected void update1stDerivForIntercept(final double[] gradient) {	
		//partial dev. of intercept
		//-statusSum-(1+theta*statusSum)*diffOfTime/divOfSurFunc
		final double term1 = diffOfTime / divOfSurFunc;

		final double term2 = -statusSum - (1d + theta * statusSum) * term1;
		gradient[0] += term2; 
	}
	
	//2.  First order derivatives for ALPHA. 
	//notes: From 1 index
	protected void update1stDerivForAlpha(final double[] gradient) {	
		
		//partial dev. of ALPHA
		//-statusSum*values[i]-values[i]*(1+theta*statusSum)*diffOfTime/divOfSurFunc
		final double term1 = diffOfTime / divOfSurFunc;
				
		// Entry 0 of index and values is the intercept, handled by its own method, so alpha terms
		// start at 1.
		for (int i = 1; i < index.length; i++) {			
			final double term2 =  -statusSum * values[i] - values[i] * (1 + theta * statusSum) * term1;
			// index maps each design entry to its parameter slot in the gradient.
			gradient[index[i]] += term2;		
		}
	}	
	
	//3.  First order derivatives for THETA. 
	protected void update1stDerivForTheta(final double[] gradient) {	
		//partial dev. of Theta
		//(1 / thetaSqr)*LN(divOfSurFunc)+((1+theta*statusSum)/thetaSqr)*(1-divOfSurFunc)/
		//divOfSurFunc+statusSum/theta+tau[1,statusSum]-tau[1,0]	
		
		final double[] tauFunc4Theta = FuncCompUtil.computeTauFunc4Theta(theta, 1);
		
		final double[] tauFunc4ThetaAndDelta = 
			FuncCompUtil.computeTauFunc4ThetaAndDelta(theta, statusSum, 1);
			
		final double term = 1.0 / thetaSqr * Math.log(divOfSurFunc)
			+ ((1.0 + theta * statusSum) / thetaSqr) * (1.0 - divOfSurFunc)
			/ divOfSurFunc + statusSum / theta
			+ tauFunc4ThetaAndDelta[1] - tauFunc4Theta[1];		

		// The last gradient slot holds theta.
		gradient[gradient.length - 1] += term;
	}
	
	//1.  Second order derivatives for INTERCEPT, 
	//notes: From 0 index. 
	protected void update2ndDerivForIntercept(final DenseSymMatrix hessian) {

		//secondary dev. of beta[0];	
		//(1+theta*statusSum)*(diffOfTime / divOfSurFunc+
		//theta*(diffOfTime^2) / (divOfSurFunc^2));     
		
		final double element =(1.0 + theta * statusSum)
			* (diffOfTime / divOfSurFunc + theta
					* Math.pow(diffOfTime, 2d)
					/ Math.pow(divOfSurFunc, 2d));
		
		// Packed cell 0 is the (intercept, intercept) diagonal.
		hessian.getMatrix()[0] += element; 
	}	
		
	//2.  Second order derivatives for INTERCEPT AND ALPHA.
	protected void update2ndDerivForInterceptAndAlpha(final DenseSymMatrix hessian) {
		
		final double[] matrix = hessian.getMatrix();
			
		//secondary dev. of ith intercept	
		//values[i]*(1+theta*statusSum)* (diffOfTime / divOfSurFunc + 
		//theta* (diffOfTime^2) / (divOfSurFunc^2));		

		//ignore first beta 0 [intercept]
		for (int i = 1; i < index.length; i++) {
			// The Hessian is packed lower-triangular: cell (r, c) with r >= c sits at r*(r+1)/2 +
			// c. This is row index[i], column 0, the intercept cross term.
			matrix[index[i] * (index[i] + 1) / 2] += values[i]
					* (1.0 + theta * statusSum)
					* (diffOfTime / divOfSurFunc + theta
							* Math.pow(diffOfTime, 2d)
							/ Math.pow(divOfSurFunc, 2d));
		}
	}
	
	//3.  Second order derivatives for INTERCEPT AND THETA.
	protected void update2ndDerivForInterceptAndTheta(final DenseSymMatrix hessian) {
				
		//secondary dev. of intercept i.e. beta[0]
		//-diffOfTime*(statusSum / divOfSurFunc + 
		//((1+theta*statusSum)*(1-divOfSurFunc))
		///theta/(divOfSurFunc^2));		
		
		final int  pos = (hessian.getNRows() - 1) * hessian.getNRows()/2;
		
		// Start of the last row (theta), column 0. For 4 rows: 3*4/2 = 6.
		final double element = 
			-diffOfTime*(statusSum / divOfSurFunc + 
				(1+theta*statusSum)*(1-divOfSurFunc)
					/ theta / Math.pow(divOfSurFunc, 2));
		
		hessian.getMatrix()[pos] += element;
		
	}	
	
	//4.  Second order derivatives for ALPHA AND THETA.
	protected void update2ndDerivForAlphaAndTheta(final DenseSymMatrix hessian) {
		int length = hessian.getNRows();
		
		final double[] matrix = hessian.getMatrix();
		
		//secondary dev. of ith intercept
		//-values[i]*diffOfTime*(statusSum / divOfSurFunc + 
		//(1+theta*statusSum)*((1-divOfSurFunc) / theta) / (divOfSurFunc^2));		

		//ignore first beta 0 [intercept]
		for (int i = 1; i < index.length; i++) {
			// Last row (theta), column index[i].
			matrix[(length - 1) * length / 2 + index[i]] += -values[i]
					* diffOfTime
					* (statusSum / divOfSurFunc + (1d + theta * statusSum)
							* ((1d - divOfSurFunc) / theta) / Math.pow(divOfSurFunc, 2d));
		}		
	}	
	
	//5.  Second order derivatives for ALPHA.
	//notes: From 1 index.
	protected void update2ndDerivForAlpha(final DenseSymMatrix hessian) {
						
		final double weight = 
			(1.0 + theta * statusSum)
				* (diffOfTime / divOfSurFunc + theta
						* Math.pow(diffOfTime, 2.0)
						/ Math.pow(divOfSurFunc, 2.0));
		
		final double[] matrix = hessian.getMatrix();
		
		//secondary dev. of (i,j)th    
		//(1+theta*statusSum)*values[i]*values[j]*  
		//(diffOfTime / divOfSurFunc + theta*(diffOfTime^2) / (divOfSurFunc^2));      

		for (int i = 1; i < index.length; i++) {

			// Start of row index[i] in packed storage.
			final int posI = index[i] * (index[i] + 1) / 2; 
			final double value1 = values[i] * weight;
			
			// j <= i keeps index[j] <= index[i] only if index is in ascending order; otherwise
			// writes land outside the lower triangle.
			for (int j = 1; j <= i; j++) {	
				matrix[posI + index[j]] +=
					value1 * values[j];
			} 
		}	
	}
	
	//6.  Secondary derivatives for THETA.
	protected void update2ndDerivForTheta(final DenseSymMatrix hessian) {			

		// The last packed cell is the (theta, theta) diagonal, e.g. cell 9 when there are 4 rows.
		final int pos = hessian.getMatrix().length - 1;

		final double[] taufunc4Theta = FuncCompUtil.computeTauFunc4Theta(theta, 2);

		final double[] taufunc4ThetaAndDelta = FuncCompUtil
				.computeTauFunc4ThetaAndDelta(theta, statusSum, 2);

		//secondary dev. of theta				
		//(-2/theta^3)*LN(divOfSurFunc)+(-(2+theta*statusSum)/theta^2)*(1-divOfSurFunc)/
		//theta/divOfSurFunc+(1/theta * statusSum)*(1-divOfSurFunc)/theta/divOfSurFunc+
		//(1/theta)*(1+theta*statusSum)*((1-divOfSurFunc)/theta)^2/(divOfSurFunc^2)+
		//tau[2,statusSum]+(1/theta)*tau[1,statusSum]-tau[1,statusSum]^2-tau[2,0]-
		//(1/theta)*tau[1,0]+tau[1,0]^2-statusSum/theta^2-(1/theta)*tau[1,statusSum]
		//+(1/theta)*tau[1,0];
		
		final double term1 = 
			(-2.0 / theta3Times) * Math.log(divOfSurFunc);
			
		final double term2 = 
			(-(2.0 + theta * statusSum) / thetaSqr)
				* (1.0 - divOfSurFunc) / theta / divOfSurFunc;
		
		final double term3 = 
			(1 / theta * statusSum)
				* (1 - divOfSurFunc) / theta / divOfSurFunc;
		
		final double term4 = 
			(1.0 / theta)
				* (1.0 + theta * statusSum)
				* Math.pow((1.0 - divOfSurFunc) / theta, 2.0)
				/ Math.pow(divOfSurFunc, 2.0);
		
		final double term5 = taufunc4ThetaAndDelta[2] 
				+ (1.0 / theta * taufunc4ThetaAndDelta[1]
				- Math.pow(taufunc4ThetaAndDelta[1], 2.0))
				- (taufunc4Theta[2] 
					+ (1.0 / theta* taufunc4Theta[1]
				- Math.pow(taufunc4Theta[1], 2.0)));
		
		// The 1/theta tau terms here cancel the matching ones in term5, as in the formula above.
		final double term6 = -statusSum / thetaSqr 
			- (1.0 / theta * taufunc4ThetaAndDelta[1]
				- 1.0 / theta * taufunc4Theta[1]);
		
		final double term = term1 + term2 + term3 + term4 + term5 + term6;
		
		hessian.getMatrix()[pos] += term;
	}
}
