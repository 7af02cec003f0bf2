package com.qualara.ac.tcm.modeling.model;

import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tcm.Utility;
import com.qualara.ac.tcm.modeling.parameter.Settings;
import com.qualara.math.statistics.CCBitSet;
import com.qualara.math.statistics.MathFun;

import java.util.Arrays;

/**
 * Autoregressive model of one series on its own lagged values. Coefficients are fitted on
 * normalized lags and then stored on the original data scale.
 */
public class ARModel
{
	public String copyright()
	{
		return "Copyright Example Vendor 2011";
	}

	/** The target series */
	private TimeSeriesData target = null;

	/** The mean of the target. */
	private double targetMean = Double.NaN;

	/** coefficient */
	private double[] gamma = null;
	/** intercept */
	private double intercept = Double.NaN;
	/** residual sum of squares */
	private double rss = Double.NaN;
	/** degrees of freedom */
	private double dof = 0;

	public ARModel(Settings setting, TimeSeriesData target)
	{
		this.target = target;
		int lag = setting.getMaxLag();
		int m = setting.getNumberOfTimePoints();
		// map output, target, predictor
		LagMatrix predictors = new LagMatrix(lag, m);
		predictors.addSeries(target);
		// mean center the data 
		MeanSDCalculator calculator = new MeanSDCalculator();
		// The first lag points only serve as lags, so the mean starts at index lag. That leaves
		// the same points that form the m - lag response rows.
		calculator.update(target.toArray(), lag);
		this.targetMean = calculator.getMean();
		double[] ym = Utility.meanCenter(target.toArray(), lag, this.targetMean);

		double[] beta = new double[lag];
		double[] residual = new double[predictors.getNumberOfRows()];
		// cholesky fatorization
		Factorization.cholesky(ym, predictors, beta, residual);

		// statistics
		// - rss
		double l2Norm = MathFun.dNrm2(residual.length, residual , 0, 1);
		// The RSS is the squared Euclidean norm of the residuals, computed on the mean-centered
		// scale.
		this.rss = l2Norm * l2Norm ;
		// recalibration
		this.recalibration(beta, targetMean, target.getMean(), target.getSD());

		CCBitSet redundancy = new CCBitSet();
		// append true value for intercept
		redundancy.append(true);
		for (double d : gamma)
		{
			redundancy.append(d != 0);
		}

		// Degrees of freedom are the m - lag rows minus the intercept and each nonzero gamma. For
		// example, m=100, lag=3 and three nonzero gammas give 100-3-4=93.
		this.dof = m - lag - redundancy.inSet();
	}

	public FieldID getTargetFieldID()
	{
		return this.target.getFieldID();
	}

	public double[] getGamma()
	{
		return gamma;
	}

	public double getIntercept()
	{
		return intercept;
	}

	public double getRSS()
	{
		return rss;
	}

	public double getDOF()
	{
		return dof;
	}

	/**
	 * Converts beta, the regression coefficients on the scale of the
	 * normalized lagged data, to gamma, the coefficients of the AR model on
	 * the scale of the original data, and estimates the intercept from the
	 * regression coefficients.
	 **/
	private void recalibration(double[] beta, double targetMean, double[] mean,
			double[] sd)
	{
		this.gamma = new double[beta.length];

		intercept = targetMean;
		for (int i = 0; i < beta.length; i++)
		{
			// Dividing by sd[i] undoes the normalization, and the intercept is targetMean minus
			// sum(mean[i]*gamma[i]). For example, beta=0.5, sd=2, mean=10 gives gamma=0.25 and
			// lowers the intercept by 2.5.
			gamma[i] = beta[i] / sd[i];

			intercept -= mean[i] * beta[i] / sd[i];
		}
	}

	@Override
	public String toString()
	{
		return "ARModel [targetIndex=" + target.getFieldID() + "\ngamma="
				+ Arrays.toString(gamma) + "\nintercept=" + intercept
				+ "\ndof=" + dof + "\nrss=" + rss + "]";
	}
}
