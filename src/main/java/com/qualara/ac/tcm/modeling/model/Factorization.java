package com.qualara.ac.tcm.modeling.model;

import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.statistics.CCBitSet;
import com.qualara.math.statistics.MathFun;

/**
 * Matrix related calculation including 
 * <ul>
 * <li>Cholesky decomposition.</li>
 * </ul>
 *
 */
public class Factorization
{
	public String copyright()
	{
		return "Copyright Example Vendor 2011";
	}
	
	// tolerance for cholesky decomp for double
	public static final double tol = 1E-12;

	/**
	 * Cholesky factorization method.
	 * 
	 * @param y
	 *            an array of doubles. Data of the mean centered output, one
	 *            value per row of the predictors.
	 * @param predictors
	 *            the lagged predictors.
	 * @param beta
	 *            An array of doubles. Receives the coefficients of the
	 *            regression in normalized scale. Size is the number of
	 *            predictor columns.
	 * @param residual
	 *            An array of doubles. Receives the residual of each row.
	 * @return the non-redundant columns found by the factorization
	 */
	public static CCBitSet cholesky(double[] y, LagMatrix predictors,
			double[] beta, double[] residual)
	{
		int rows = predictors.getNumberOfRows();
		int columns = predictors.getNumberOfColumns();
		// The extra last row and column hold y, so one pass over the rows accumulates both X'X and
		// X'y.
		DenseSymMatrix dsm = new DenseSymMatrix(columns + 1);
		dsm.clear();

		// y needs at least rows values, beta needs columns entries and residual needs rows
		// entries.
		double[] vValues = new double[columns + 1];
		for (int i = 0; i < rows; i++)
		{
			predictors.getRow(i, vValues);
			vValues[columns] = y[i];
			dsm.updateXX(vValues, 1);
		}

		DenseSymMatrix xtx = dsm.extractFirstNRows();
		double[] xty = dsm.extractPartOfLastRow(0, columns);

		double[] minDg = new double[1];
		CCBitSet nonRed = new CCBitSet(xtx.getNRows());
		// nonRed receives the columns the factorization keeps. It is returned to the caller, and
		// ARModel does not read it.
		xtx.lTChol(tol, 0.0001, minDg, nonRed, false);

		xtx.lTSubstitute(xty, beta);

		double[] x = new double[columns];
		// Residuals use the same normalized rows that built X'X, so they match the fitted beta.
		for (int i = 0; i < rows; i++)
		{
			predictors.getRow(i, x);
			residual[i] = y[i]
					- MathFun.dDot(columns, x, 0, 1, beta, 0, 1);
		}

		return nonRed;

	}

}
