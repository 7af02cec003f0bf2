package com.qualara.ac.paramregresmodel.accumstats.rltmodel;

import com.qualara.ac.paramregresmodel.accumstats.RLTDistFunc;
import com.qualara.ac.paramregresmodel.base.FuncCompUtil;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.statistics.CCBitSet;
import com.qualara.math.statistics.DistributionFunctions;

/**
 * Right truncated log-likelihood function, loglik^R, for Gamma-Exponential distribution
 */
public class RLTGammaExponential extends RLTDistFunc {
	
	/** the survival times at T1 **/
	private double[] t1;
	/** the survival time at T2 which MUST greater than T1 **/
	private double[] t2;
	/** sigma, scale parameter **/
	private double sigma;
	/** theta, shape parameter **/
	private double theta;	
	/** alpha, coefficients before the terms, independent variables x */
	private double alpha;
	/** gamma, regression coeffcients */
	private double gamma;

	/** the index mapping for TRANSPOSED design matrix */
	private int[] index;
	/** the values for TRANSPOSED design matrix */
	private double[] values;
	/** status, 1 - failure, 0 - right survival */
	private int[] status;
	/** statusSum, \sum_{}^{} status value of each record */
	private int statusSum;
	/** diffOfTime, \sum_{i=1}^{n}{h(x_i*\gamma)*(t_{1i}-t_{2i})}*/
	private double diffOfTime;
	/** divOfSurFunc, 
	 * 1-\theta\sum_{i=1}^{n}\ln{\frac{S(t_{2i})}{S(t_{1i})}}
	 */
	private double divOfSurFunc;
	
	private double tolerance;

	/**
	 * Constructor.
	 */
	public RLTGammaExponential() {
		super();
	}


	@Override
	public void update(int[] status, CCBitSet redun, double[] pt1, double[] pt2, double psigma,
			double ptheta, double pgamma, int[] pindex,
			double[] pvalues, double ptolerance) {
		// initialization
		this.t1 = pt1;
		this.t2 = pt2;
		this.sigma = psigma;
		this.theta = ptheta;
		this.gamma = pgamma;
		this.index = pindex;
		this.values = pvalues;
		
		this.status = status;
		
		this.tolerance = ptolerance;
		
		// These run after all fields are set, and divOfSurFunc also needs theta and tolerance.
		this.statusSum = computeStatusSum();
		this.diffOfTime = computeDiffOfTime();
		this.divOfSurFunc = computeDivOfSurFunc();
	}

	@Override
	public double computeLL() {
		double result = Double.NaN;
		// theta must be nonzero because of the 1/theta terms.
		result = sumLogFunctionHOfT2() 
				- (1 / theta + statusSum) * Math.log(divOfSurFunc)
				+ statusSum * Math.log(theta)
				+ DistributionFunctions.spssdnlgam( 1/theta + statusSum )
				- DistributionFunctions.spssdnlgam( 1/theta );
		return result;
	}

	@Override
	public void computeGradient(double[] gradient) {
		this.update1stDerivForIntercept(gradient);
		this.update1stDerivForAlpha(gradient);
		this.update1stDerivForOmiga( gradient );
	}

	@Override
	public void computeHessian(DenseSymMatrix hessian) {
		// Each update adds into the packed hessian with +=, so any prior contents are kept and
		// summed.
		this.update2ndDerivForAlpha(hessian);
		this.update2ndDerivForIntercept(hessian);
		this.update2ndDerivForInterceptAndAlpha(hessian);
		this.update2ndDerivForInterceptAndOmiga(hessian);
		this.update2ndDerivForOmiga(hessian);
		this.update2ndDerivForAlphaAndOmiga(hessian);
	}

	/**
	 * Summation over log of h(\gamma) for the records with non-zero status
	 * @return sumLogFunction
	 */
	protected double sumLogFunctionHOfT2( ){
		double result = 0;
		for (int i = 0; i < this.status.length; i++) {
			if (this.status[i]==0)
				continue;
			
			// The term does not depend on i, so the sum equals the count of nonzero statuses times
			// log h(gamma). For example, 3 failures give 3*log h(gamma).
			result += Math.log( FuncCompUtil.exponentialFunctionH( gamma ) );
		}
		
		return result;
	}
	
	/**
	 * summation of status values, \sum_{i=1}^{n}{\delta_i}
	 * @return statusSum
	 */
	protected int computeStatusSum(){
		int result = 0;
		for (int oneStatus:this.status) {
			// This counts failures only when status holds 0 or 1. sumLogFunctionHOfT2 counts
			// nonzero entries, so the two agree only under that rule.
			result += oneStatus;
		}
		
		return result;
	}
	
	/**
	 * t1[i] - t2[i] 
	 * @return diffOfTime, d=\sum_{i=1}^{n}{h(x_i*\gamma)*(t_{1i}-t_{2i})}
	 */
	protected double computeDiffOfTime( ) {
		double result = 0;
		for (int i = 0; i < t1.length; i++) {
			// Also independent of i, so this equals h(gamma) times the summed t1 - t2.
			result += FuncCompUtil.exponentialFunctionH( gamma ) * ( t1[i] - t2[i] );
		}
		return result;
	}

	
	/**
	 * Zero survival values are replaced by the tolerance before taking the log ratio.
	 * @return 1-\theta\sum_{i=1}^{n}\ln{\frac{S(t_{2i})}{S(t_{1i})}}
	 */
	protected double computeDivOfSurFunc( ) {
		double result = 0;
		for (int i = 0; i < t1.length; i++) {
			double numerator =
					FuncCompUtil.exponentialFunctionS( FuncCompUtil.exponentialFunctionH( gamma ), t2[i] );
			// A zero survival value is replaced by the tolerance so the ratio and its log stay
			// finite rather than giving NaN or infinity.
			numerator = numerator==0? this.tolerance : numerator;
			
			double denominator =
					FuncCompUtil.exponentialFunctionS( FuncCompUtil.exponentialFunctionH( gamma ), t1[i] );
			denominator = denominator==0? this.tolerance : denominator;
			
			result += Math.log( numerator / denominator );
		}
		// divOfSurFunc is later used as a divisor and inside Math.log, so it must be positive, or
		// the likelihood and derivatives become NaN or infinite.
		return 1.-theta*result;
	}

	/**
	 * -statusSum-(1+\theta*statusSum)*\frac{d}{divOfSurFunc}
	 * @param gradient the gradient to update
	 */
	protected void update1stDerivForIntercept( double[] gradient ) {

		// Terms are added with +=, so they accumulate onto whatever the gradient already holds.
		gradient[0] += -statusSum 
				-(1+theta*statusSum)*this.diffOfTime/this.divOfSurFunc;
	}
	
	/**
	 * @param gradient the gradient to update for the alpha coefficients
	 */
	protected void update1stDerivForAlpha(double[] gradient) {

		// Index 0 is skipped. The intercept term goes to gradient[0] in
		// update1stDerivForIntercept.
		for (int i = 1; i < this.index.length; i++) {
			gradient[ index[i] ] += -statusSum*this.values[i]
					-this.values[i]*(1+theta*statusSum)*this.diffOfTime/this.divOfSurFunc;
		}
		
	}
	
	/**
	 * 
	 * @param gradient the gradient to update at its last position, the omiga parameter
	 */
	protected void update1stDerivForOmiga( double[] gradient ){
		
		double[] tauFunc4ExpOmiga = 
				FuncCompUtil.computeTauFunc4ExpOmiga(theta, 1);
		
		double[] tauFunc4ExpOmigaAndDelta = 
				FuncCompUtil.computeTauFunc4ExpOmigaAndDelta(theta, statusSum, 1);
		
		gradient[gradient.length-1] += 
				1/theta*Math.log( this.divOfSurFunc )
				+(1+theta*statusSum)/theta*
					(1-this.divOfSurFunc)/this.divOfSurFunc
				+statusSum+1./Math.exp(tauFunc4ExpOmigaAndDelta[0])*tauFunc4ExpOmigaAndDelta[1]
				-1./Math.exp(tauFunc4ExpOmiga[0])*tauFunc4ExpOmiga[1];
	}
	
	/**
	 * B31 = [1+\theta*statusSum]*(\frac{d}{divOfSurFunc}+\theta*\frac{d^2}{divOfSurFunc^2})
	 * @param hessian
	 */
	protected void update2ndDerivForIntercept( DenseSymMatrix hessian ) {
		
		hessian.getMatrix()[0] += 
				(1+theta*statusSum)*(
						this.diffOfTime/this.divOfSurFunc
						+theta*Math.pow(this.diffOfTime, 2.0)/Math.pow(this.divOfSurFunc, 2.0)
					);
	}

	/**
	 *B32i = [1+\theta*statusSum]*x_{il}*(\frac{d}{divOfSurFunc}+\theta*\frac{d^2}{divOfSurFunc^2})
	 * @param hessian
	 */
	protected void update2ndDerivForInterceptAndAlpha( DenseSymMatrix hessian ) {
		double[] matrix = hessian.getMatrix();
		for (int i = 1; i < index.length; i++) {
			// Row index[i], column 0 is the intercept-by-alpha entry. Column 0 of row r sits at
			// r*(r+1)/2, for example 3 for r = 2.
			matrix[index[i]*(index[i]+1)/2]
					+= this.values[i]*(1+theta*statusSum)
						*(this.diffOfTime/this.divOfSurFunc
								+theta*Math.pow(this.diffOfTime, 2.0)/Math.pow(this.divOfSurFunc, 2.0));
		}
	}
	
	protected void update2ndDerivForInterceptAndOmiga( DenseSymMatrix hessian ) {
		
		// Column 0 of the last row. With 4 rows it sits at 3*4/2 = 6.
		int pos = ( hessian.getNRows()-1 )*hessian.getNRows()/2;
		hessian.getMatrix()[ pos ] += 
				-this.diffOfTime*(theta*statusSum/this.divOfSurFunc
						+(1+theta*statusSum)
						*(1-this.divOfSurFunc)/Math.pow(this.divOfSurFunc, 2.0));
	}
	
	/**
	 * Updates the last row of the packed hessian at the alpha columns.
	 * @param hessian
	 */
	protected void update2ndDerivForAlphaAndOmiga( DenseSymMatrix hessian ) {
		
		int nrow = hessian.getNRows();
		double[] matrix = hessian.getMatrix();
		for (int i = 1; i < index.length; i++) {
			// Last row at column index[i]. With 4 rows and index[i] = 2, the position is 8.
			matrix[ (nrow-1)*nrow/2 + index[i] ] += 
					-this.values[i]*this.diffOfTime*(theta*statusSum/this.divOfSurFunc
							+(1+theta*statusSum)
							*(1-this.divOfSurFunc)/Math.pow(this.divOfSurFunc, 2.0));
		}
	}
	
	/**
	 * B33ij = [1+\theta*statusSum]*x_{il}*x_{im}
	 * 		*(\frac{d}{divOfSurFunc}+\theta*\frac{d^2}{divOfSurFunc^2})
	 * @param hessian
	 */
	protected void update2ndDerivForAlpha(DenseSymMatrix hessian) {
		double lambda = (1+theta*statusSum)
			*(this.diffOfTime/this.divOfSurFunc
					+theta*Math.pow(this.diffOfTime, 2.0)/Math.pow(this.divOfSurFunc, 2.0));
		
		double[] matrix = hessian.getMatrix();
		
		for (int i = 1; i < index.length; i++) {
			int iRow = index[i];
			// Packed lower-triangular storage: row r starts at r*(r+1)/2, so row 3 starts at 6.
			// With j <= i the diagonal is included, and entries stay in the lower triangle only
			// while index is ascending.
			int iFst = iRow*(iRow+1)/2;
			double value1 = values[i]*lambda;
			for (int j = 1; j <=i; j++) {
				int iCol = index[j];
				matrix[ iFst+iCol ] += value1*values[j];
			}
		}
	}
	
	/**
	 * B34, the second derivative for the omiga parameter, stored at the last
	 * position of the packed hessian.
	 * @param hessian
	 */
	protected void update2ndDerivForOmiga( DenseSymMatrix hessian ) {
		// The last element of the packed array is the diagonal entry of the last row.
		int pos = hessian.getMatrix().length-1;
		
		double[] tauFunc4ExpOmiga = 
				FuncCompUtil.computeTauFunc4ExpOmiga(theta, 2);
		
		double[] taufunc4ExpOmigaAndDelta = 
				FuncCompUtil.computeTauFunc4ExpOmigaAndDelta(theta, this.statusSum, 2);
		
		FuncCompUtil.computeTauFunc4OmigaSquare(theta, 2);
		
		double tauFunc4ExpOmigaAndDeltaSquare = 
				1./Math.exp(taufunc4ExpOmigaAndDelta[0])*taufunc4ExpOmigaAndDelta[1];
		
		double tauFunc4ExpOmigaSquare = 
				1./Math.exp(tauFunc4ExpOmiga[0])*tauFunc4ExpOmiga[1];
		
		hessian.getMatrix()[pos] += 
				-1/theta*Math.log( this.divOfSurFunc )
				-(1-this.divOfSurFunc)/theta/this.divOfSurFunc
				+this.statusSum*(1-this.divOfSurFunc)/this.divOfSurFunc
				+theta*(1+theta*statusSum)*Math.pow((1-this.divOfSurFunc)/theta, 2.0)
					/Math.pow(this.divOfSurFunc, 2.0)
				+1./Math.exp(taufunc4ExpOmigaAndDelta[0])*taufunc4ExpOmigaAndDelta[2]
				-Math.pow(tauFunc4ExpOmigaAndDeltaSquare, 2.0)
				-1./Math.exp(tauFunc4ExpOmiga[0])*tauFunc4ExpOmiga[2]
				+Math.pow(tauFunc4ExpOmigaSquare, 2.0);
		
	}
		
	
}
