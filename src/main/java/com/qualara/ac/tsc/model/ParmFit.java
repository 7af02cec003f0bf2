package com.qualara.ac.tsc.model;

import org.apache.commons.math3.exception.MathIllegalStateException;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresBuilder;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresOptimizer.Optimum;
import org.apache.commons.math3.fitting.leastsquares.LevenbergMarquardtOptimizer;
import org.apache.commons.math3.fitting.leastsquares.MultivariateJacobianFunction;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.optim.InitialGuess;
import org.apache.commons.math3.optim.MaxEval;
import org.apache.commons.math3.optim.PointValuePair;
import org.apache.commons.math3.optim.SimpleBounds;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;
import org.apache.commons.math3.optim.nonlinear.scalar.ObjectiveFunction;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.BOBYQAOptimizer;
import org.apache.commons.math3.util.Pair;

/**
 * Least-squares estimation of model parameters: the sum of squared residuals is minimized by
 * Levenberg-Marquardt with central-difference derivatives, the parameters held within their
 * bounds; where that stops on a bound, a bounded search (BOBYQA) goes on from there. Standard
 * errors come from sigma2 (J'J)^-1 at the solution.
 */
public abstract class ParmFit {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	private static final double STEP = 1e-6;
	private final double[] lower;
	private final double[] upper;

	protected ParmFit(double[] lower, double[] upper) {
		this.lower = lower;
		this.upper = upper;
	}

	/**
	 * The residuals at the parameters; the count must not depend on them.
	 */
	protected abstract double[] residuals(double[] parms);

	/**
	 * The parameters moved into their bounds.
	 */
	public double[] clamp(double[] parms) {
		double[] result = parms.clone();
		for (int i = 0; i < result.length; i++) {
			result[i] = Math.max(lower[i], Math.min(upper[i], result[i]));
		}
		return result;
	}

	/**
	 * The parameters minimizing the sum of squares from the start, within their bounds, or null
	 * when the optimizer fails.
	 */
	public double[] minimize(double[] start) {
		if (start.length == 0) {
			return null;
		}
		int count = residuals(clamp(start)).length;
		if (count == 0) {
			return null;
		}
		MultivariateJacobianFunction model = new MultivariateJacobianFunction() {
			public Pair<RealVector, RealMatrix> value(RealVector point) {
				double[] p = clamp(point.toArray());
				return new Pair<RealVector, RealMatrix>(new ArrayRealVector(residuals(p), false), jacobian(p));
			}
		};
		Optimum optimum;
		try {
			optimum = new LevenbergMarquardtOptimizer().withCostRelativeTolerance(1e-14)
					.withParameterRelativeTolerance(1e-12).withOrthoTolerance(1e-14)
					.optimize(new LeastSquaresBuilder().model(model).target(new double[count]).start(clamp(start))
							.parameterValidator(v -> new ArrayRealVector(clamp(v.toArray()), false))
							.maxEvaluations(5000).maxIterations(2000).lazyEvaluation(false).build());
		} catch (MathIllegalStateException e) {
			return null;
		}
		double[] point = clamp(optimum.getPoint().toArray());
		// a step leaving the box is only cut back, so the search may stall on a bound short of the
		// bounded minimum; with one parameter that stop is the minimum, BOBYQA needs two or more
		boolean onBound = false;
		double width = Double.MAX_VALUE;
		for (int i = 0; i < point.length; i++) {
			onBound |= point[i] == lower[i] || point[i] == upper[i];
			width = Math.min(width, upper[i] - lower[i]);
		}
		if (!onBound || point.length < 2) {
			return point;
		}
		try {
			PointValuePair bounded = new BOBYQAOptimizer(2 * point.length + 1, 0.1 * width, 1e-10).optimize(
					new MaxEval(5000), GoalType.MINIMIZE, new InitialGuess(point), new SimpleBounds(lower, upper),
					new ObjectiveFunction(p -> {
						double sse = 0.0;
						for (double e : residuals(clamp(p))) {
							sse += e * e;
						}
						return sse;
					}));
			double cost = optimum.getCost();
			return bounded.getValue() < cost * cost ? clamp(bounded.getPoint()) : point;
		} catch (MathIllegalStateException e) {
			return point;
		}
	}

	/**
	 * The derivatives of the residuals, one column per parameter (one-sided at a bound).
	 */
	public RealMatrix jacobian(double[] parms) {
		double[] base = residuals(parms);
		RealMatrix jac = new Array2DRowRealMatrix(base.length, parms.length);
		for (int j = 0; j < parms.length; j++) {
			double[] up = parms.clone();
			double[] down = parms.clone();
			up[j] = Math.min(upper[j], parms[j] + STEP);
			down[j] = Math.max(lower[j], parms[j] - STEP);
			double width = up[j] - down[j];
			if (width <= 0) {
				continue;
			}
			double[] r1 = residuals(up);
			double[] r0 = residuals(down);
			for (int i = 0; i < base.length; i++) {
				jac.setEntry(i, j, (r1[i] - r0[i]) / width);
			}
		}
		return jac;
	}

	/**
	 * sqrt of the diagonal of sigma2 (J'J)^-1; missing when J'J is singular.
	 */
	public double[] standardErrors(double[] parms, double sigma2) {
		double[] se = new double[parms.length];
		try {
			RealMatrix jac = jacobian(parms);
			RealMatrix cov = new LUDecomposition(jac.transpose().multiply(jac)).getSolver().getInverse();
			for (int i = 0; i < se.length; i++) {
				se[i] = Math.sqrt(Math.max(0.0, cov.getEntry(i, i) * sigma2));
			}
		} catch (RuntimeException e) {
			java.util.Arrays.fill(se, Double.NaN);
		}
		return se;
	}
}
