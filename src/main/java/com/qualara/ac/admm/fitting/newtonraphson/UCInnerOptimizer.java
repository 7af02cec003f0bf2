/*
 * Runs a damped Newton-Raphson minimization as a state machine that the caller drives one
 * evaluation at a time. After initialize, the caller reads getAccumStatsIndicator, accumulates the
 * requested statistics at getEstParams and passes them to processAccumStats, repeating until
 * finished returns true. Each iteration Cholesky-factors the Hessian, solves for the Newton
 * direction and moves along it from estParamsPrev, using step halving (one trial per call or all
 * trials at once) or a LineSearchImpl search. After setForRegularization succeeds, a quadratic
 * penalty rho/2 times the squared norm of x + u - z is added to the statistics. At each accepted
 * point, separation, change, iteration-limit and redundancy checks decide whether to stop, and
 * hessianGI keeps the inverse Hessian.
 */
package com.qualara.ac.admm.fitting.newtonraphson;

import com.qualara.ac.admm.fitting.common.ADMMConverCrit;
import com.qualara.ac.admm.fitting.common.BaseOptAccumStats;
import com.qualara.ac.admm.fitting.common.InnerOptimizer;
import com.qualara.ac.acmath.optimizer.linesearch.LineSearch;
import com.qualara.ac.acmath.optimizer.linesearch.LineSearchImpl;
import com.qualara.ac.acmath.optimizer.linesearch.LineSearchMethod;
import com.qualara.ac.acmath.optimizer.linesearch.LineSearchTermRule;
import com.qualara.ac.admm.setting.OptimSettings;
import com.qualara.ac.admm.utils.ADMMUtils;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.statistics.CCBitSet;
import com.qualara.math.statistics.MathFun;

/**
 * All arrays are sized nEstParams at construction and reused across iterations; the array getters
 * return these fields themselves, so a caller holding one sees later updates.
 */
public class UCInnerOptimizer implements InnerOptimizer {
	/**
	 * Invalid is sticky: processAccumStats returns it unchanged, and only a successful initialize
	 * leaves it.
	 */
	private InnerOptimizer.OptimState optimState;
	private OptimSettings optimSettings;
	private int nEstParams = 0;
	private double[] estParams;
	/**
	 * Passed to every daxpyWCon call together with the non-negative-regression and intercept
	 * settings; this class never writes it after allocation, so any content comes through the
	 * protected field or the array returned by getNonNegIndices.
	 */
	protected int[] nonNegInds;
	/**
	 * Base point of the current line search: each trial point is rebuilt from it as estParamsPrev
	 * + coef * estParamsChg, and it is copied back into estParams when a line search fails.
	 */
	private double[] estParamsPrev;
	/**
	 * Newton direction, obtained by solving with the Cholesky factor and negating the result.
	 */
	private double[] estParamsChg;
	/**
	 * Receives the accumulated (possibly regularized) Hessian and is factored in place; the factor
	 * then serves both the next direction and the inverse in hessianGI.
	 */
	private DenseSymMatrix hessianChol;
	/**
	 * Inverse Hessian from lTInverse on a copy of the factor; it is updated only when a
	 * convergence check runs or a line search fails.
	 */
	private DenseSymMatrix hessianGI;
	/**
	 * One-element output of the Cholesky routines, read by the quasi-separation test.
	 */
	private double[] minDiagChol;
	/**
	 * Replaced by the settings value in setOptimSettings and passed to the factorization and to
	 * LineSearchImpl.
	 */
	private double compTol = 1.0E-12D;
	private final double diagCholTol = 1.0E-4D;
	/**
	 * Holds the return of whichever of lTChol, AdjlTChol or lTSubstitute ran last, so after a
	 * direction is computed getNZeroPivotsInHessian reports the substitution's value.
	 */
	private int nZeroPiv = 0;
	/**
	 * NOT_ALL means keep iterating; any other value is the stop reason returned by getStopReason.
	 */
	private ADMMConverCrit converCritCode;
	private int lastIter;
	private double objFunChangeLastIter;
	private double paramChangeLastIter;
	private double accumWeight;
	/**
	 * Three-element buffer filled by accumStats.getProbs and read in order as the minimum
	 * observed-response probability, its maximum, and the minimum computed probability.
	 */
	private double[] probs;
	private LineSearchMethod lineSearchMethod;
	private LineSearchTermRule lineSearchTermRule;
	private int maxLineSearchIter;
	private double initStepInLineSearch;
	private double upperBoundInLineSearch;
	private double lineSearchTau;
	private BaseOptAccumStats.AccumStatsIndicator accumStatsIndicator;
	private double objFunCur;
	private double objFunPrevIter;
	private double objFunPrevLineSearch;
	private double objFunInit;
	private double objFunFinal;
	private double[] gradientCur;
	private double[] gradientPrevIter;
	private double[] gradientInit;
	private int maxStepHalvings;
	/**
	 * Counts evaluations in step halving, holds the chosen index when all values come at once, and
	 * mirrors the line search's iteration count otherwise.
	 */
	private int lastStepInLineSearch;
	/**
	 * Multiplier of the first trial in every iteration; setOptimSettings sets it to
	 * initStepInLineSearch, while curCoef is the multiplier of the trial being evaluated.
	 */
	private double initCoef;
	private double curCoef;
	private boolean allSHValues;
	/**
	 * Objective at the trial multipliers initCoef, initCoef/2, initCoef/4 and so on; allocated
	 * only when allSHValues is set and maxStepHalvings is positive.
	 */
	private double[] objFunSHValues;
	private LineSearchImpl lineSearch;
	/**
	 * redunCur is filled by each Cholesky call; redunInit keeps the first such pattern or one
	 * given through setRedunInit, and both pick which parameters receive the penalty terms.
	 */
	private CCBitSet redunInit;
	private CCBitSet redunCur;
	private boolean regulFlag;
	private double rho;
	/**
	 * Holds u - z, so estParams[i] + uMinusZ[i] is the residual inside the penalty.
	 */
	private double[] uMinusZ;
	/**
	 * One-element output through which regularizeAccumStats returns the penalized objective.
	 */
	private double[] objFunBuf;

	/**
	 * Sets defaults (cubic interpolation, Wolfe rule, 20 line-search iterations, no step halvings)
	 * and a default OptimSettings whose values are not copied into these fields; with this
	 * constructor alone the defaults stay in force, while rho, convergence and separation settings
	 * are still read from that OptimSettings during the run.
	 */
	public UCInnerOptimizer(final int nEstParams) {
		super();
		this.optimState = InnerOptimizer.OptimState.Uninitialized;
		this.optimSettings = null;

		this.converCritCode = ADMMConverCrit.NOT_ALL;
		this.lastIter = 0;
		this.objFunChangeLastIter = 0.0D;
		this.paramChangeLastIter = 0.0D;
		this.accumWeight = 0.0D;

		this.lineSearchMethod = LineSearchMethod.CUBIC_INTERPOL;
		this.lineSearchTermRule = LineSearchTermRule.WOLFE;
		this.maxLineSearchIter = 20;
		this.initStepInLineSearch = 1.0D;
		this.upperBoundInLineSearch = 4000.0D;
		this.lineSearchTau = 0.5D;
		this.accumStatsIndicator = BaseOptAccumStats.AccumStatsIndicator.Hessian;
		this.objFunCur = 0.0D;
		this.objFunPrevIter = 0.0D;
		this.objFunPrevLineSearch = 0.0D;
		this.objFunInit = 0.0D;
		this.objFunFinal = 0.0D;

		this.maxStepHalvings = 0;
		this.lastStepInLineSearch = 0;
		this.initCoef = 1.0D;
		this.curCoef = 1.0D;
		this.allSHValues = false;

		this.redunInit = null;
		this.redunCur = null;

		this.regulFlag = false;
		this.rho = 1.0D;
		this.uMinusZ = null;

		this.objFunBuf = new double[1];

		this.nEstParams = nEstParams;
		this.optimSettings = new OptimSettings();
		this.estParams = new double[nEstParams];
		this.estParamsPrev = new double[nEstParams];
		this.estParamsChg = new double[nEstParams];
		this.nonNegInds = new int[nEstParams];
		this.gradientInit = new double[nEstParams];
		this.gradientCur = new double[nEstParams];
		this.gradientPrevIter = new double[nEstParams];
		this.hessianChol = new DenseSymMatrix(nEstParams);
		this.hessianGI = new DenseSymMatrix(nEstParams);
		this.minDiagChol = new double[1];
		this.probs = new double[3];
		this.redunInit = new CCBitSet(nEstParams);
		this.redunCur = new CCBitSet(nEstParams);

		// Built with the defaults so the optimizer works without setOptimSettings, which replaces
		// it.
		this.lineSearch = new LineSearchImpl(this.maxLineSearchIter, this.nEstParams, this.lineSearchMethod,
				this.lineSearchTermRule, this.allSHValues, this.initStepInLineSearch, this.lineSearchTau,
				this.compTol);
	}

	/**
	 * Applies the given settings after the defaults, overriding the line-search, step-halving and
	 * tolerance fields.
	 */
	public UCInnerOptimizer(final int nEstParams, final OptimSettings optimSettings) {
		this(nEstParams);
		this.setOptimSettings(optimSettings);
	}

	/**
	 * The line search takes its settings through its constructor, so it is rebuilt after the
	 * fields are copied.
	 */
	private void setOptimSettings(final OptimSettings optimSettings) {
		this.optimSettings = optimSettings;
		this.compTol = this.optimSettings.getCompTol();
		this.maxStepHalvings = this.optimSettings.getMaxStephalvings();
		this.allSHValues = this.optimSettings.getAllSHValues();
		if ((this.allSHValues) && (this.maxStepHalvings > 0)) {
			this.objFunSHValues = new double[this.maxStepHalvings];
		}

		this.lineSearchMethod = this.optimSettings.getLineSearchMethod();
		this.lineSearchTermRule = this.optimSettings.getLineSearchTermRule();
		this.maxLineSearchIter = this.optimSettings.getMaxLineSearchIter();
		this.initStepInLineSearch = this.optimSettings.getInitStepInLineSearch();
		this.upperBoundInLineSearch = this.optimSettings.getUpperBoundInLineSearch();
		this.lineSearchTau = this.optimSettings.getLineSearchTau();
		// Every Newton iteration starts its first trial with this multiplier.
		this.initCoef = this.initStepInLineSearch;
		this.lineSearch = new LineSearchImpl(this.maxLineSearchIter, this.nEstParams, this.lineSearchMethod,
				this.lineSearchTermRule, this.allSHValues, this.initStepInLineSearch, this.lineSearchTau,
				this.compTol);
	}

	@Override
	public boolean initialize(final double[] estParams) {
		// A failed copy makes the state Invalid, which processAccumStats never leaves; success
		// resets the iteration count and stop reason but keeps redunInit and any regularization
		// set earlier.
		final boolean result = MathFun.dCopy(estParams, this.estParams);
		if (result) {
			MathFun.dCopy(estParams, this.estParamsPrev);
			this.optimState = InnerOptimizer.OptimState.Initialized;
			this.lastIter = 0;
			this.converCritCode = ADMMConverCrit.NOT_ALL;
		} else {
			this.optimState = InnerOptimizer.OptimState.Invalid;
		}

		return result;
	}

	@Override
	public boolean setForRegularization(final double[] vectorU, final double[] vectorZ) {
		// Cleared first, so a call with short vectors switches regularization off.
		this.regulFlag = false;

		// Longer vectors are accepted; only the first nEstParams entries are used.
		if ((vectorU.length < this.nEstParams) || (vectorZ.length < this.nEstParams)) {
			return this.regulFlag;
		}

		// rho is read from the settings only here, so a later change of rho needs another call.
		this.rho = this.optimSettings.getRho();
		this.uMinusZ = new double[this.nEstParams];

		for (int i = 0; i < this.nEstParams; ++i) {
			this.uMinusZ[i] = (vectorU[i] - vectorZ[i]);
		}

		this.regulFlag = true;
		return this.regulFlag;
	}

	@Override
	public InnerOptimizer.OptimState getState() {
		return this.optimState;
	}

	/**
	 * Handles the first evaluation: records objective and gradient at the start point as initial
	 * and previous values, factors the Hessian, computes the first Newton direction and moves
	 * estParams to the first trial point. It counts as iteration 1.
	 */
	private void processInitialized(final BaseOptAccumStats accumStats) {
		++this.lastIter;

		if (this.regulFlag) {
			this.regularizeAccumStats(accumStats, this.redunInit, this.objFunBuf, this.gradientCur, this.hessianChol);
			this.objFunCur = this.objFunBuf[0];
		} else {
			this.objFunCur = accumStats.getObjFun();
			final double[] accumGradient = accumStats.getGradient();
			MathFun.dCopy(accumGradient, this.gradientCur);
			final DenseSymMatrix accumHessian = accumStats.getHessian();
			accumHessian.copyTo(this.hessianChol);
		}

		this.objFunInit = this.objFunCur;
		this.objFunPrevIter = this.objFunCur;
		this.objFunPrevLineSearch = this.objFunCur;
		MathFun.dCopy(this.gradientCur, this.gradientInit);
		MathFun.dCopy(this.gradientCur, this.gradientPrevIter);

		// lTChol overwrites hessianChol, so the unfactored Hessian is kept for a retry with
		// AdjlTChol when zero pivots appear.
		final DenseSymMatrix tmpHessian = new DenseSymMatrix(this.nEstParams);
		this.hessianChol.copyTo(tmpHessian);
		this.nZeroPiv = this.hessianChol.lTChol(this.compTol, 1.0E-4D, this.minDiagChol, this.redunCur, false);

		if (this.nZeroPiv != 0) {
			tmpHessian.copyTo(this.hessianChol);
			this.nZeroPiv = this.hessianChol.AdjlTChol(this.compTol, 1.0E-4D, this.minDiagChol, this.redunCur, false);
		}

		// redunInit is taken from this first factorization only when its inSet() returns 0, so a
		// pattern supplied through setRedunInit survives.
		if (this.redunInit.inSet() == 0) {
			this.redunInit = this.redunCur.clone();
		}

		// Uses the factor to solve H d = g; the sign flip below turns d into the Newton step
		// -H^{-1} g.
		this.nZeroPiv = this.hessianChol.lTSubstitute(this.gradientInit, this.estParamsChg);

		for (int i = 0; i < this.nEstParams; ++i) {
			this.estParamsChg[i] = (-this.estParamsChg[i]);
		}

		this.optimState = InnerOptimizer.OptimState.LineSearchLoop;
		this.lastStepInLineSearch = 0;

		this.curCoef = this.initCoef;

		// Step halving needs only the objective at the trial point or points; the other methods
		// also need the gradient for their termination rule.
		if (this.lineSearchMethod == LineSearchMethod.STEP_HALVING) {
			ADMMUtils.daxpyWCon(this.nEstParams, this.curCoef, this.estParamsChg, this.estParams, this.nonNegInds,
					this.optimSettings.getNonNegRegression(), this.optimSettings.getIsUseIntercept());
			this.accumStatsIndicator = BaseOptAccumStats.AccumStatsIndicator.ObjFun;
			if (this.allSHValues) {
				this.accumStatsIndicator = BaseOptAccumStats.AccumStatsIndicator.ObjFunSHAll;
			}
		} else {
			this.accumStatsIndicator = BaseOptAccumStats.AccumStatsIndicator.Gradient;
			// The line search is started with the objective and gradient at the base point, before
			// estParams moves to the first trial.
			this.lineSearch.initialize(this.objFunCur, this.gradientCur, this.estParamsChg, 0.0D,
					this.upperBoundInLineSearch);
			ADMMUtils.daxpyWCon(this.nEstParams, this.curCoef, this.estParamsChg, this.estParams, this.nonNegInds,
					this.optimSettings.getNonNegRegression(), this.optimSettings.getIsUseIntercept());
		}
	}

	/**
	 * Receives the objective at every trial multiplier in one pass, keeps the best via findStep
	 * and accepts it only if it is not above the base-point objective; otherwise the iteration
	 * fails and estParams returns to estParamsPrev.
	 */
	private void processAllSHValues(final BaseOptAccumStats accumStats) {
		accumStats.getObjFunSHValues(this.objFunSHValues);
		if (this.regulFlag) {
			// Must run before findStep: it rewrites estParams for each trial to compute the
			// penalty, and findStep then resets estParams to the chosen point.
			this.regularizeAllSHValues();
		}
		this.lastStepInLineSearch = this.findStep();
		this.objFunCur = this.objFunSHValues[this.lastStepInLineSearch];
		if (this.objFunCur <= this.objFunPrevLineSearch) {
			this.accumStatsIndicator = BaseOptAccumStats.AccumStatsIndicator.Hessian;
			this.optimState = InnerOptimizer.OptimState.AfterLineSearchLoop;
		} else {
			// The failed iteration is still counted, and hessianGI comes from the factor of the
			// last accepted point.
			++this.lastIter;
			this.converCritCode = ADMMConverCrit.MAX_LINESEARCHITERS;
			MathFun.dCopy(this.estParamsPrev, this.estParams);
			this.objFunFinal = this.objFunPrevIter;
			this.hessianChol.copyTo(this.hessianGI);
			this.hessianGI.lTInverse();
			this.accumWeight = accumStats.getAccumWeight();
			this.optimState = InnerOptimizer.OptimState.Stopped;
		}
	}

	/**
	 * Tests one trial per call and halves the multiplier on failure. Example with initCoef 1 and
	 * maxStepHalvings 3: trials at 1, 0.5 and 0.25 are evaluated; if all exceed
	 * objFunPrevLineSearch, the third call sees lastStepInLineSearch 3 >= 3 and stops. With
	 * maxStepHalvings 0 only the first trial is tried.
	 */
	private void processOneSHValue(final BaseOptAccumStats accumStats) {
		this.objFunCur = accumStats.getObjFun();

		if (this.regulFlag) {
			// The penalty uses estParams, which still holds the trial point just evaluated.
			this.objFunCur = this.regularizeObjFun(this.objFunCur, this.estParams);
		}

		if (this.objFunCur <= this.objFunPrevLineSearch) {
			this.accumStatsIndicator = BaseOptAccumStats.AccumStatsIndicator.Hessian;
			this.optimState = InnerOptimizer.OptimState.AfterLineSearchLoop;
		} else if (this.lastStepInLineSearch >= this.maxStepHalvings) {
			++this.lastIter;
			this.converCritCode = ADMMConverCrit.MAX_LINESEARCHITERS;
			MathFun.dCopy(this.estParamsPrev, this.estParams);
			this.objFunFinal = this.objFunPrevIter;
			this.hessianChol.copyTo(this.hessianGI);
			this.hessianGI.lTInverse();
			this.accumWeight = accumStats.getAccumWeight();
			this.optimState = InnerOptimizer.OptimState.Stopped;
		} else {
			// Each retry restarts from estParamsPrev so successive multipliers do not add up.
			this.curCoef *= 0.5D;
			MathFun.dCopy(this.estParamsPrev, this.estParams);
			ADMMUtils.daxpyWCon(this.nEstParams, this.curCoef, this.estParamsChg, this.estParams, this.nonNegInds,
					this.optimSettings.getNonNegRegression(), this.optimSettings.getIsUseIntercept());
		}
	}

	/**
	 * Passes objective and gradient at the trial point to LineSearchImpl and acts on its state:
	 * another trial, acceptance, exhausted iterations, or any other state, which stops with
	 * INVALIDSTATS.
	 */
	private void processOtherLineSearchMethod(final BaseOptAccumStats accumStats) {
		if (this.regulFlag) {
			// The Hessian is not needed during the search, so null skips its regularization.
			this.regularizeAccumStats(accumStats, this.redunCur, this.objFunBuf, this.gradientCur, null);
			this.objFunCur = this.objFunBuf[0];
		} else {
			this.objFunCur = accumStats.getObjFun();
			final double[] accumGradient = accumStats.getGradient();
			MathFun.dCopy(accumGradient, this.gradientCur);
		}

		LineSearch.LineSearchState lineSearchState = this.lineSearch.doNextIter(this.objFunCur, this.gradientCur);
		this.lastStepInLineSearch = this.lineSearch.getNIteratons();
		if (lineSearchState == LineSearch.LineSearchState.LineSearchLoop) {
			// Each trial is rebuilt from the base point with the step length the search proposes.
			MathFun.dCopy(this.estParamsPrev, this.estParams);
			this.curCoef = this.lineSearch.getStepLength();
			ADMMUtils.daxpyWCon(this.nEstParams, this.curCoef, this.estParamsChg, this.estParams, this.nonNegInds,
					this.optimSettings.getNonNegRegression(), this.optimSettings.getIsUseIntercept());
		} else if (lineSearchState == LineSearch.LineSearchState.Completed) {
			this.accumStatsIndicator = BaseOptAccumStats.AccumStatsIndicator.Hessian;
			this.optimState = InnerOptimizer.OptimState.AfterLineSearchLoop;
		} else if (lineSearchState == LineSearch.LineSearchState.MaxIterReached) {
			++this.lastIter;
			this.converCritCode = ADMMConverCrit.MAX_LINESEARCHITERS;
			// With non-negative regression the last trial point stays in estParams and objFunFinal
			// is left as it was; otherwise the base point and its objective are restored.
			if (!this.optimSettings.getNonNegRegression()) {
				MathFun.dCopy(this.estParamsPrev, this.estParams);
				this.objFunFinal = this.objFunPrevIter;
			}
			this.hessianChol.copyTo(this.hessianGI);
			this.hessianGI.lTInverse();
			this.accumWeight = accumStats.getAccumWeight();
			this.optimState = InnerOptimizer.OptimState.Stopped;
		} else {
			// This path does not compute hessianGI or accumWeight.
			this.converCritCode = ADMMConverCrit.INVALIDSTATS;
			this.optimState = InnerOptimizer.OptimState.Stopped;
		}
	}

	/**
	 * Runs at the accepted point: refactors the Hessian, checks whether to stop, and either starts
	 * the next line search from this point or stops with objFunFinal set to its objective.
	 */
	private void processAfterLineSearch(final BaseOptAccumStats accumStats) {
		++this.lastIter;

		if (this.regulFlag) {
			this.regularizeAccumStats(accumStats, this.redunCur, this.objFunBuf, this.gradientCur, this.hessianChol);
			this.objFunCur = this.objFunBuf[0];
		} else {
			this.objFunCur = accumStats.getObjFun();
			final double[] accumGradient = accumStats.getGradient();
			MathFun.dCopy(accumGradient, this.gradientCur);
			final DenseSymMatrix accumHessian = accumStats.getHessian();
			accumHessian.copyTo(this.hessianChol);
		}

		final DenseSymMatrix tmpHessian = new DenseSymMatrix(this.nEstParams);
		this.hessianChol.copyTo(tmpHessian);
		this.nZeroPiv = this.hessianChol.lTChol(this.compTol, 1.0E-4D, this.minDiagChol, this.redunCur, false);
		if (this.nZeroPiv != 0) {
			tmpHessian.copyTo(this.hessianChol);
			this.nZeroPiv = this.hessianChol.AdjlTChol(this.compTol, 1.0E-4D, this.minDiagChol, this.redunCur, false);
		}

		// The inverse is computed before the check because the Hessian convergence criterion reads
		// hessianGI.
		if (this.converCritCode == ADMMConverCrit.NOT_ALL) {
			this.hessianChol.copyTo(this.hessianGI);
			this.hessianGI.lTInverse();
			this.converCritCode = this.checkForConvergence(accumStats);
		}

		if (this.converCritCode == ADMMConverCrit.NOT_ALL) {
			// The accepted point becomes the base of the next line search before estParams moves
			// again.
			this.objFunPrevIter = this.objFunCur;
			MathFun.dCopy(this.gradientCur, this.gradientPrevIter);
			MathFun.dCopy(this.estParams, this.estParamsPrev);
			this.nZeroPiv = this.hessianChol.lTSubstitute(this.gradientCur, this.estParamsChg);
			for (int i = 0; i < this.nEstParams; ++i) {
				this.estParamsChg[i] = (-this.estParamsChg[i]);
			}

			this.lastStepInLineSearch = 0;
			this.curCoef = this.initCoef;
			this.objFunPrevLineSearch = this.objFunCur;
			ADMMUtils.daxpyWCon(this.nEstParams, this.curCoef, this.estParamsChg, this.estParams, this.nonNegInds,
					this.optimSettings.getNonNegRegression(), this.optimSettings.getIsUseIntercept());

			this.optimState = InnerOptimizer.OptimState.LineSearchLoop;
			// Set to Gradient first; the branches below replace it for step halving.
			this.accumStatsIndicator = BaseOptAccumStats.AccumStatsIndicator.Gradient;
			if (this.lineSearchMethod != LineSearchMethod.STEP_HALVING) {
				this.lineSearch.initialize(this.objFunCur, this.gradientCur, this.estParamsChg, 0.0D,
						this.upperBoundInLineSearch);
			} else if (this.allSHValues) {
				this.accumStatsIndicator = BaseOptAccumStats.AccumStatsIndicator.ObjFunSHAll;
			} else {
				this.accumStatsIndicator = BaseOptAccumStats.AccumStatsIndicator.ObjFun;
			}
		} else {
			this.accumWeight = accumStats.getAccumWeight();
			this.objFunFinal = this.objFunCur;
			this.optimState = InnerOptimizer.OptimState.Stopped;
		}
	}

	/**
	 * Dispatches on the current state and returns the new one, which tells the caller whether to
	 * keep supplying statistics; a call before initialize makes the optimizer Invalid.
	 */
	@Override
	public InnerOptimizer.OptimState processAccumStats(final BaseOptAccumStats accumStats) {
		if (this.optimState == OptimState.Invalid)
			return this.optimState;

		if (this.optimState == InnerOptimizer.OptimState.Uninitialized) {
			this.optimState = InnerOptimizer.OptimState.Invalid;
		} else if (this.optimState == InnerOptimizer.OptimState.Initialized) {
			this.processInitialized(accumStats);
		} else if (this.optimState == InnerOptimizer.OptimState.LineSearchLoop) {
			// The all-values branch is taken only for step halving with allSHValues set.
			if (this.allSHValues && (this.lineSearchMethod == LineSearchMethod.STEP_HALVING)) {
				++this.lastStepInLineSearch;
				this.processAllSHValues(accumStats);
			} else if (this.lineSearchMethod == LineSearchMethod.STEP_HALVING) {
				++this.lastStepInLineSearch;
				this.processOneSHValue(accumStats);
			} else {
				this.processOtherLineSearchMethod(accumStats);
			}
		} else if (this.optimState == InnerOptimizer.OptimState.AfterLineSearchLoop) {
			this.processAfterLineSearch(accumStats);
		}

		return this.optimState;
	}

	@Override
	public boolean finished() {
		return this.optimState == InnerOptimizer.OptimState.Stopped;
	}

	@Override
	public int getNIterations() {
		return this.lastIter;
	}

	@Override
	public ADMMConverCrit getStopReason() {
		return this.converCritCode;
	}

	@Override
	public DenseSymMatrix getHessianGI() {
		return this.hessianGI;
	}

	@Override
	public double[] getEstParams() {
		return this.estParams;
	}

	@Override
	public int[] getNonNegIndices() {
		return this.nonNegInds;
	}

	/**
	 * Copies into the caller's array, unlike the no-argument overload, which returns the internal
	 * one.
	 */
	public boolean getEstParams(final double[] estParams) {
		return MathFun.dCopy(this.estParams, estParams);
	}

	public double getParamChangeLastIter() {
		return this.paramChangeLastIter;
	}

	@Override
	public BaseOptAccumStats.AccumStatsIndicator getAccumStatsIndicator() {
		return this.accumStatsIndicator;
	}

	public double getObjFunInit() {
		return this.objFunInit;
	}

	@Override
	public double getObjFunFinal() {
		return this.objFunFinal;
	}

	public double getObjFunChangeLastIter() {
		return this.objFunChangeLastIter;
	}

	public double[] getGradient() {
		return this.gradientCur;
	}

	public double[] getGradientInit() {
		return this.gradientInit;
	}

	public int getNZeroPivotsInHessian() {
		return this.nZeroPiv;
	}

	/**
	 * Separation, when enabled, is tested first and its result wins; otherwise the three change
	 * criteria decide, then the iteration limit and Hessian redundancy. The Hessian criterion
	 * receives the unpenalized accumStats objective, not objFunCur.
	 */
	private ADMMConverCrit checkForConvergence(final BaseOptAccumStats accumStats) {
		ADMMConverCrit result = ADMMConverCrit.NOT_ALL;

		if (this.optimSettings.getFlagOfCheckingForSeparation()) {
			result = this.checkForSeparation(accumStats);

			if (result != ADMMConverCrit.NOT_ALL) {
				return result;
			}
		}

		final boolean converged = this.checkThreeConvergenceCriteria(accumStats.getObjFun());
		if (converged) {
			result = ADMMConverCrit.ALL_CONVERGED;
		} else {
			result = this.checkForOtherReasonsToStop(result);
		}

		return result;
	}

	/**
	 * Example: completeSepTol 1e-6 and a minimum observed-response probability of 0.9999995 give
	 * 5e-7 <= 1e-6, so COMPLETE_SEPARATION. Quasi-separation also needs the smallest Cholesky
	 * diagonal at or below quasiSepCholDiagTol and a probability above quasiMax or below quasiMin.
	 * A mode other than the three listed yields NOT_ALL.
	 */
	private ADMMConverCrit checkForCQCSeparation(final BaseOptAccumStats accumStats) {
		ADMMConverCrit result = ADMMConverCrit.NOT_ALL;

		final double completeSepTol = this.optimSettings.getCompleteSepTol();
		final double quasiSepCholDiagTol = this.optimSettings.getQuasiSepCholDiagTol();
		final double quasiMin = this.optimSettings.getQuasiMin();
		final double quasiMax = this.optimSettings.getQuasiMax();

		accumStats.getProbs(this.probs);
		final double obsRespProbMin = this.probs[0];
		final double obsRespProbMax = this.probs[1];
		final double compProbMin = this.probs[2];

		if (this.optimSettings.getCheckForSepOperation() == OptimSettings.CheckForSeparationOperations.Both) {
			if (1.0D - obsRespProbMin <= completeSepTol) {
				result = ADMMConverCrit.COMPLETE_SEPARATION;
			} else if ((this.minDiagChol[0] <= quasiSepCholDiagTol)
					&& ((obsRespProbMax > quasiMax) || (compProbMin < quasiMin))) {
				result = ADMMConverCrit.QUASI_SEPARATION;
			}

		} else if (this.optimSettings.getCheckForSepOperation() == OptimSettings.CheckForSeparationOperations.Complete) {
			if (1.0D - obsRespProbMin <= completeSepTol) {
				result = ADMMConverCrit.COMPLETE_SEPARATION;
			}

		} else if ((this.optimSettings
				.getCheckForSepOperation() == OptimSettings.CheckForSeparationOperations.QuasiComplete)
				&& (this.minDiagChol[0] <= quasiSepCholDiagTol)
				&& ((obsRespProbMax > quasiMax) || (compProbMin < quasiMin))) {
			result = ADMMConverCrit.QUASI_SEPARATION;
		}

		return result;
	}

	/**
	 * Skipped while startIterForCS is not positive or lastIter has not reached it. When separation
	 * is found, the objective and parameter changes are still computed so their getters describe
	 * this iteration, because the three-criteria check that normally sets them does not run.
	 */
	private ADMMConverCrit checkForSeparation(final BaseOptAccumStats accumStats) {
		ADMMConverCrit result = ADMMConverCrit.NOT_ALL;

		final int startIterForCS = this.optimSettings.getStartIterForCS();
		if ((startIterForCS <= 0) || (this.lastIter < startIterForCS)) {
			return result;
		}

		result = this.checkForCQCSeparation(accumStats);
		if (result != ADMMConverCrit.NOT_ALL) {
			final OptimSettings.CritChangeType objFunChangeType = this.optimSettings.getObjFunChangeType();
			final OptimSettings.CritChangeType paramAbsChange = this.optimSettings.getParamChangeType();

			final double denomIncr = this.optimSettings.getDenomIncr();
			this.objFunChangeLastIter = Math.abs(this.objFunPrevIter - this.objFunCur);
			if (objFunChangeType == OptimSettings.CritChangeType.Relative) {
				double denom = this.objFunPrevIter;
				if (denom == 0.0D) {
					denom = denomIncr;
				}
				this.objFunChangeLastIter /= Math.abs(denom);
			}

			if (paramAbsChange == OptimSettings.CritChangeType.Absolute) {
				this.paramChangeLastIter = MathFun.vNrm1Diff(this.estParams, this.estParamsPrev);
			} else {
				this.paramChangeLastIter = MathFun.vMaxRelDiff(this.estParams, this.estParamsPrev, denomIncr);
			}
		}

		return result;
	}

	/**
	 * Both tests read the incoming code, so when the iteration limit and a new redundancy coincide
	 * REDUNDANT_HESSIAN is returned; with maxIter 25 the limit triggers once lastIter reaches 25.
	 */
	private ADMMConverCrit checkForOtherReasonsToStop(final ADMMConverCrit convertCrit) {
		final int maxIter = this.optimSettings.getMaxIter();

		ADMMConverCrit result = convertCrit;

		if ((convertCrit == ADMMConverCrit.NOT_ALL) && (this.lastIter >= maxIter)) {
			result = ADMMConverCrit.MAX_ITERATIONS;
		}

		if ((convertCrit == ADMMConverCrit.NOT_ALL) && (this.redunInit.isNewFalse(this.redunCur, this.nEstParams))) {
			result = ADMMConverCrit.REDUNDANT_HESSIAN;
		}

		return result;
	}

	/**
	 * The criteria are combined with AND; one whose flag is off or whose threshold is not positive
	 * counts as met, so with all three disabled the first check converges. Both change values are
	 * computed even after an earlier criterion fails so the getters stay current. Example,
	 * relative type: previous objective 200 and current 199 give 1 / 200 = 0.005.
	 */
	private boolean checkThreeConvergenceCriteria(final double objFun) {
		boolean converged = true;

		final OptimSettings.CritChangeType objFunChangeType = this.optimSettings.getObjFunChangeType();
		final OptimSettings.CritChangeType paramChangeType = this.optimSettings.getParamChangeType();
		final OptimSettings.CritChangeType hessianChangeType = this.optimSettings.getHessianChangeType();
		final double objFunConverCrit = this.optimSettings.getObjFunConverCrit();
		final double paramConverCrit = this.optimSettings.getParamConverCrit();
		final double hessianConverCrit = this.optimSettings.getHessianConverCrit();

		final double denomIncr = this.optimSettings.getDenomIncr();

		this.objFunChangeLastIter = Math.abs(this.objFunPrevIter - this.objFunCur);
		if (objFunChangeType == OptimSettings.CritChangeType.Relative) {
			double denom = this.objFunPrevIter;
			// A previous objective of exactly 0 is replaced by denomIncr so the division stays
			// finite.
			if (denom == 0.0D) {
				denom = denomIncr;
			}

			this.objFunChangeLastIter /= Math.abs(denom);
		}

		if ((converged) && (this.optimSettings.getObjFunConverCritCheckFlag()) && (objFunConverCrit > 0.0D)) {
			converged = this.objFunChangeLastIter < objFunConverCrit;
		}

		if (paramChangeType == OptimSettings.CritChangeType.Absolute) {
			this.paramChangeLastIter = MathFun.vNrm1Diff(this.estParams, this.estParamsPrev);
		} else {
			this.paramChangeLastIter = MathFun.vMaxRelDiff(this.estParams, this.estParamsPrev, denomIncr);
		}

		// With no parameters the parameter criterion is skipped.
		if ((converged) && (this.optimSettings.getParamConverCritCheckFlag()) && (paramConverCrit > 0.0D)
				&& (this.nEstParams > 0)) {
			converged = this.paramChangeLastIter < paramConverCrit;
		}

		if ((converged) && (this.optimSettings.getHessianConverCritCheckFlag()) && (hessianConverCrit > 0.0D)) {
			converged = ADMMUtils.checkForHessianConvergence(this.gradientCur, this.hessianGI, objFun, denomIncr,
					hessianConverCrit, hessianChangeType == OptimSettings.CritChangeType.Absolute);
		}

		return converged;
	}

	public double getAccumWeight() {
		return this.accumWeight;
	}

	/**
	 * Base point of the current line search, from which each trial is estParamsPrev plus a
	 * multiple of getEstParamsChange.
	 */
	public double[] getEstParamsForStepHalving() {
		return this.estParamsPrev;
	}

	@Override
	public double[] getEstParamsChange() {
		return this.estParamsChg;
	}

	public double getInitCoefForLineSearch() {
		return this.initCoef;
	}

	/**
	 * Copies bits for indices below reduninit.size(); redunInit is replaced in processInitialized
	 * only when its inSet() returns 0, so a non-empty pattern set before the first evaluation is
	 * kept.
	 */
	@Override
	public void setRedunInit(final CCBitSet reduninit) {
		for (int i = 0; i < reduninit.size(); ++i) {
			this.redunInit.set(i, reduninit.get(i));
		}
	}

	@Override
	public CCBitSet getRedunInit() {
		return this.redunInit;
	}

	@Override
	public CCBitSet getRedunCur() {
		return this.redunCur;
	}

	/**
	 * Picks the trial with the strictly smallest objective, so ties keep the earlier, larger step.
	 * Example with initCoef 1 and values 5, 3, 3: index 1 wins (5 > 3), index 2 does not (3 > 3 is
	 * false), giving result 1 and curCoef 0.5. Leaves estParams at the chosen trial point.
	 */
	public int findStep() {
		int result = 0;

		double objFun = this.objFunSHValues[0];

		this.curCoef = this.initCoef;
		double curCoefSaved = this.curCoef;

		for (int i = 1; i < this.maxStepHalvings; ++i) {
			final double curVal = this.objFunSHValues[i];
			this.curCoef *= 0.5D;
			final boolean better = objFun > curVal;
			if (better) {
				result = i;
				objFun = curVal;
				curCoefSaved = this.curCoef;
			}
		}

		this.curCoef = curCoefSaved;

		MathFun.dCopy(this.estParamsPrev, this.estParams);
		ADMMUtils.daxpyWCon(this.nEstParams, this.curCoef, this.estParamsChg, this.estParams, this.nonNegInds,
				this.optimSettings.getNonNegRegression(), this.optimSettings.getIsUseIntercept());

		return result;
	}

	public int getlastStepInLineSearch() {
		return this.lastStepInLineSearch;
	}

	/**
	 * Adds the penalty only for indices in redun: rho times (x + u - z) to the gradient, rho/2
	 * times the squared residuals to the objective, and rho to the Hessian diagonal. Returns
	 * false, writing no output, when regularization is off or sizes disagree. Example: x 1, u 0.2,
	 * z 0.5, rho 2 give residual 0.7, so the gradient gains 1.4 and the objective 0.49.
	 */
	private boolean regularizeAccumStats(final BaseOptAccumStats accumStats, final CCBitSet redun,
			final double[] regulObjFun, final double[] regulGradient, final DenseSymMatrix regulHessian) {
		boolean result = this.regulFlag;
		result &= regulObjFun.length == 1;
		result &= regulGradient.length == this.nEstParams;
		if (result && (regulHessian != null)) {
			result &= regulHessian.getNRows() == this.nEstParams;
		}

		if (!result) {
			return false;
		}

		final double accumObjFun = accumStats.getObjFun();
		final double[] accumGradient = accumStats.getGradient();
		DenseSymMatrix accumHessian = null;
		if (regulHessian != null) {
			accumHessian = accumStats.getHessian();
		}

		result = accumGradient.length == this.nEstParams;
		if (result && (regulHessian != null)) {
			result &= accumHessian.getNRows() == this.nEstParams;
		}

		if (result) {
			double ssq = 0.0D;
			for (int i = 0; i < this.nEstParams; ++i) {
				if (redun.isIn(i)) {
					final double xMinusZPlusU = this.estParams[i] + this.uMinusZ[i];
					ssq += xMinusZPlusU * xMinusZPlusU;
					regulGradient[i] = (accumGradient[i] + this.rho * xMinusZPlusU);
				} else {
					regulGradient[i] = accumGradient[i];
				}
			}

			regulObjFun[0] = (accumObjFun + this.rho * 0.5D * ssq);

			if (regulHessian != null) {
				accumHessian.copyTo(regulHessian);

				// diagonal positions in the packed lower-triangular storage
				int iDiag = 0;
				// Adding i + 2 after row i steps through 0, 2, 5, 9, which is i(i+3)/2, the
				// diagonal of row i when the lower triangle is stored row by row.
				for (int i = 0; i < regulHessian.getNRows(); ++i) {
					if (redun.isIn(i)) {
						final double[] hInerArray = regulHessian.getMatrix();
						hInerArray[iDiag] += this.rho;
					}
					iDiag += i + 2;
				}
			}
		}

		return result;
	}

	/**
	 * Unlike regularizeAccumStats, sums the penalty over every parameter, without a redun filter.
	 */
	private double regularizeObjFun(final double accumObjFun, final double[] estParams) {
		double result = accumObjFun;

		double ssq = 0.0D;
		for (int i = 0; i < this.nEstParams; ++i) {
			final double xMinZPlusU = estParams[i] + this.uMinusZ[i];
			ssq += xMinZPlusU * xMinZPlusU;
		}
		result += this.rho * 0.5D * ssq;
		return result;
	}

	/**
	 * Rebuilds each trial point with the multipliers initCoef, initCoef/2 and so on that findStep
	 * also uses, and adds the penalty at that point; estParams is left at the last trial until
	 * findStep resets it.
	 */
	private void regularizeAllSHValues() {
		double curCoef = this.initCoef;
		for (int i = 0; i < this.maxStepHalvings; ++i) {
			final double accumObjFun = this.objFunSHValues[i];

			MathFun.dCopy(this.estParamsPrev, this.estParams);
			ADMMUtils.daxpyWCon(this.nEstParams, curCoef, this.estParamsChg, this.estParams, this.nonNegInds,
					this.optimSettings.getNonNegRegression(), this.optimSettings.getIsUseIntercept());

			final double regulObjFun = this.regularizeObjFun(accumObjFun, this.estParams);
			this.objFunSHValues[i] = regulObjFun;
			curCoef *= 0.5D;
		}
	}
}
