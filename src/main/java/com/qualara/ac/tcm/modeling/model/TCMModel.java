package com.qualara.ac.tcm.modeling.model;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tcm.Utility;
import com.qualara.ac.tcm.modeling.mr.ArgMinParameter;
import com.qualara.ac.tcm.modeling.parameter.Settings;
import com.qualara.math.MissingValue;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.statistics.CCBitSet;
import com.qualara.math.statistics.DistributionFunctions;
import com.qualara.math.statistics.MathFun;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The temporal causal model of one target: a regression of the target on the lags 1..maxLag of
 * its selected predictors (the target itself first). Predictors are added one group at a time
 * (group orthogonal matching pursuit): each round the model manager adds the candidate whose
 * lags best explain the current residual, and updateModel refits. A predictor is kept only when
 * its lags Granger-cause the target at the confidence level (F test of the model with against
 * the model without it) and lower the residual sum of squares by more than epsilon of it;
 * otherwise it is removed and the model is complete. The model is complete too when a round adds
 * nothing or no candidate is left.
 */
public class TCMModel
{
	public String copyright()
	{
		return "Copyright Example Vendor 2011";
	}

	private Settings setting = null;
	private ArgMinParameter modelParameter = null;
	private Map<FieldID, TimeSeriesData> allData = null;
	private int lag = 0;
	private boolean complete = false;
	/** number of selected predictors at the last fit, -1 before the first fit */
	private int fittedPredictors = -1;

	// fit of the current predictors
	private double[] beta = null;
	private double[] residual = null;
	private double[] gamma = null;
	private double intercept = Double.NaN;
	private double rss = Double.NaN;
	private double tss = Double.NaN;
	private double dof = 0;
	private int parameters = 0;
	private double rmspe = Double.NaN;

	public TCMModel(Settings setting, VarList varList, ArgMinParameter parameter, Map<FieldID, TimeSeriesData> allData)
	{
		this.setting = setting;
		this.modelParameter = parameter;
		this.allData = allData;
		this.lag = setting.getMaxLag();
		// the preselected predictors (the target first) found in the data start the model
		List<FieldID> preselected = parameter.getPreselectedPredictorList();
		if (preselected != null)
		{
			for (FieldID f : preselected)
			{
				if (allData.containsKey(f) && !parameter.getSelectedPredictorList().contains(f))
				{
					parameter.addSelectedPredictor(f);
				}
			}
			parameter.clearPredictorIncludeList();
		}
	}

	public FieldID getTarget()
	{
		return modelParameter.getTarget();
	}

	public ArgMinParameter getModelParameter()
	{
		return modelParameter;
	}

	public List<FieldID> getSelectedPredictorList()
	{
		return modelParameter.getSelectedPredictorList();
	}

	public void addPredictor(FieldID predictor)
	{
		modelParameter.addSelectedPredictor(predictor);
	}

	public boolean isModelComplete()
	{
		return complete;
	}

	/**
	 * Refits the model with the selected predictors and decides whether it is complete.
	 */
	public void updateModel()
	{
		if (complete)
		{
			return;
		}
		List<FieldID> selected = getSelectedPredictorList();
		double previousRSS = rss;
		fit(selected);
		if (fittedPredictors >= 0)
		{
			if (selected.size() <= fittedPredictors)
			{
				// no predictor was added in this round
				complete = true;
			}
			else
			{
				FieldID added = selected.get(selected.size() - 1);
				double sig = grangerSignificance(previousRSS, rss, dof);
				if ((previousRSS - rss) <= setting.getEpsilon() * previousRSS
						|| sig > 1.0 - setting.getConfidenceLevel())
				{
					modelParameter.removeSelectedPredictor(added);
					fit(selected);
					complete = true;
				}
			}
		}
		fittedPredictors = selected.size();
		if (!modelParameter.hasMoreCandidatePredictor(setting.getNumberOfTimeSeries(),
				setting.getMaxNumberOfPredictor()))
		{
			complete = true;
		}
		modelParameter.setResidual(residual, rss);
	}

	/**
	 * Significance of the F test that the lags added between the restricted fit (residual sum of
	 * squares rss0) and the full fit (rss1, dof1 residual degrees of freedom) have no effect.
	 */
	private double grangerSignificance(double rss0, double rss1, double dof1)
	{
		if (dof1 <= 0 || rss1 <= 0)
		{
			return 0.0;
		}
		double f = ((rss0 - rss1) / lag) / (rss1 / dof1);
		return 1.0 - DistributionFunctions.cdfF(f, lag, dof1);
	}

	private LagMatrix lagMatrix(List<FieldID> predictors)
	{
		LagMatrix lm = new LagMatrix(lag, setting.getNumberOfTimePoints());
		for (FieldID f : predictors)
		{
			lm.addSeries(allData.get(f));
		}
		return lm;
	}

	private double[] centeredTarget()
	{
		double[] y = allData.get(getTarget()).toArray();
		MeanSDCalculator calculator = new MeanSDCalculator();
		calculator.update(y, lag);
		return Utility.meanCenter(y, lag, calculator.getMean());
	}

	/**
	 * Residual sum of squares of the regression of the target on the given predictors.
	 */
	private double fitRSS(List<FieldID> predictors, double[] ym)
	{
		if (predictors.isEmpty())
		{
			return MathFun.dDot(ym.length, ym, 0, 1, ym, 0, 1);
		}
		LagMatrix lm = lagMatrix(predictors);
		double[] b = new double[lm.getNumberOfColumns()];
		double[] e = new double[lm.getNumberOfRows()];
		Factorization.cholesky(ym, lm, b, e);
		double norm = MathFun.dNrm2(e.length, e, 0, 1);
		return norm * norm;
	}

	private void fit(List<FieldID> predictors)
	{
		double[] y = allData.get(getTarget()).toArray();
		MeanSDCalculator calculator = new MeanSDCalculator();
		calculator.update(y, lag);
		double targetMean = calculator.getMean();
		double[] ym = Utility.meanCenter(y, lag, targetMean);

		LagMatrix lm = lagMatrix(predictors);
		int columns = lm.getNumberOfColumns();
		int rows = lm.getNumberOfRows();
		beta = new double[columns];
		residual = new double[rows];
		CCBitSet nonRedundant = Factorization.cholesky(ym, lm, beta, residual);
		double norm = MathFun.dNrm2(residual.length, residual, 0, 1);
		rss = norm * norm;
		tss = MathFun.dDot(rows, ym, 0, 1, ym, 0, 1);
		parameters = 1 + nonRedundant.inSet();
		dof = rows - parameters;

		// back to the scale of the data
		gamma = new double[columns];
		intercept = targetMean;
		for (int p = 0; p < predictors.size(); p++)
		{
			TimeSeriesData d = lm.getSeries(p);
			for (int i = 0; i < lag; i++)
			{
				int j = p * lag + i;
				gamma[j] = beta[j] / d.getSD()[i];
				intercept -= d.getMean()[i] * gamma[j];
			}
		}

		// root mean squared percentage error over the points that are not 0
		double sum = 0;
		int count = 0;
		for (int r = 0; r < rows; r++)
		{
			double actual = y[r + lag];
			if (actual != 0)
			{
				double pe = residual[r] / actual;
				sum += pe * pe;
				count++;
			}
		}
		rmspe = count > 0 ? 100.0 * Math.sqrt(sum / count) : MissingValue.getMissing();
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

	public double getMSE()
	{
		return dof > 0 ? rss / dof : MissingValue.getMissing();
	}

	public double getRMSE()
	{
		return dof > 0 ? Math.sqrt(rss / dof) : MissingValue.getMissing();
	}

	private int getNumberOfRows()
	{
		return residual.length;
	}

	public double getAIC()
	{
		int n = getNumberOfRows();
		return n * Math.log(rss / n) + 2.0 * parameters;
	}

	public double getBIC()
	{
		int n = getNumberOfRows();
		return n * Math.log(rss / n) + parameters * Math.log(n);
	}

	public double getRMSPE()
	{
		return rmspe;
	}

	public double getRSquare()
	{
		return tss > 0 ? 1.0 - rss / tss : MissingValue.getMissing();
	}

	/**
	 * Covariance of the estimates on the data scale, intercept first, then the lags of each
	 * predictor in the order of gamma: the mean squared error times the inverse of X'X, X holding
	 * a column of ones and the lagged values.
	 */
	public DenseSymMatrix getCovariance()
	{
		LagMatrix lm = new LagMatrixNoTransform(lagMatrix(getSelectedPredictorList()));
		int columns = lm.getNumberOfColumns();
		DenseSymMatrix xtx = new DenseSymMatrix(columns + 1);
		xtx.clear();
		double[] row = new double[columns];
		double[] v = new double[columns + 1];
		for (int r = 0; r < lm.getNumberOfRows(); r++)
		{
			lm.getRow(r, row);
			v[0] = 1.0;
			System.arraycopy(row, 0, v, 1, columns);
			xtx.updateXX(v, 1);
		}
		DenseSymMatrix inverse = new DenseSymMatrix(columns + 1);
		xtx.cholInverse(xtx.getDiagonal(), Factorization.tol, inverse);
		inverse.multiplyByNumber(getMSE());
		return inverse;
	}

	private PValue tTest(double estimate, double variance)
	{
		if (dof <= 0 || !(variance > 0))
		{
			return new PValue(MissingValue.getMissing(), MissingValue.getMissing(), (int) dof,
					MissingValue.getMissing(), MissingValue.getMissing(), MissingValue.getMissing());
		}
		double se = Math.sqrt(variance);
		double t = estimate / se;
		double sig = 2.0 * (1.0 - DistributionFunctions.cdfT(Math.abs(t), dof));
		double q = DistributionFunctions.idfT(0.5 + setting.getConfidenceLevel() / 2.0, dof);
		return new PValue(sig, t, (int) dof, se, estimate - q * se, estimate + q * se);
	}

	public PValue getInterceptTTestStatistics()
	{
		return tTest(intercept, getCovariance().getElem(0, 0));
	}

	/**
	 * T tests of the lag coefficients, in the order of gamma.
	 */
	public List<PValue> getTTestStatistics()
	{
		DenseSymMatrix cov = getCovariance();
		List<PValue> result = new ArrayList<PValue>(gamma.length);
		for (int j = 0; j < gamma.length; j++)
		{
			result.add(tTest(gamma[j], cov.getElem(j + 1, j + 1)));
		}
		return result;
	}

	/**
	 * F tests of the predictors, one per selected predictor: the model without its lags against
	 * the model, with maxLag and the residual degrees of freedom.
	 */
	public List<PValue> getFTestStatistics()
	{
		List<FieldID> predictors = getSelectedPredictorList();
		List<PValue> result = new ArrayList<PValue>(predictors.size());
		double[] ym = centeredTarget();
		for (FieldID p : predictors)
		{
			List<FieldID> others = new ArrayList<FieldID>(predictors);
			others.remove(p);
			double restricted = fitRSS(others, ym);
			double f = (dof > 0 && rss > 0) ? ((restricted - rss) / lag) / (rss / dof) : MissingValue.getMissing();
			double sig = MissingValue.isMissing(f) ? f : 1.0 - DistributionFunctions.cdfF(f, lag, dof);
			result.add(new PValue(sig, f, lag, (int) dof));
		}
		return result;
	}

	@Override
	public String toString()
	{
		return "TCMModel [target=" + getTarget() + "\npredictors=" + getSelectedPredictorList()
				+ "\ngamma=" + Arrays.toString(gamma) + "\nintercept=" + intercept
				+ "\ndof=" + dof + "\nrss=" + rss + "]";
	}
}
