package com.qualara.ac.acmath.optimizer.newton;

import com.qualara.ac.acmath.optimizer.common.BaseOptAccumStats;
import com.qualara.ac.acmath.optimizer.common.ConverCrit;
import com.qualara.ac.acmath.optimizer.common.HessianCompMethod;
import com.qualara.ac.acmath.optimizer.common.OptimSettings;
import com.qualara.ac.acmath.optimizer.common.PassiveOptimizer;
import com.qualara.math.MissingValue;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.statistics.CCBitSet;
import com.qualara.math.statistics.MathFun;

/**
 * Unconstrained passive Newton-Raphson (or Fisher scoring) optimizer with step halving.
 * <p>
 * Each iteration takes the gradient g and Hessian H accumulated at the current estimates, makes a
 * Cholesky decomposition of H (redundant parameters get a zero step) and moves along the Newton
 * direction H^-1 * g (see {@link BaseOptAccumStats} for the sign convention). The step length
 * starts at the initial coefficient and is halved until the objective function improves
 * (minimized or maximized as the settings say); either one objective value per data pass is asked
 * for (indicator 0) or, with "all step-halving values", the values at every step-halving point in
 * one pass (indicator 3), of which the best is taken. After an accepted step the full statistics
 * are asked for (indicator 1 or 2, by the Hessian method) and the convergence criteria are
 * checked.
 */
public class UCPassiveOptimizer implements PassiveOptimizer {

    /** relative tolerance of the Cholesky pivots (redundancy of parameters) */
    protected static final double DIAG_CHOL_TOL = 1.0e-4;

    protected PassiveOptimizer.OptimState optimState = PassiveOptimizer.OptimState.Uninitialized;
    protected OptimSettings optimSettings = null;
    protected int nEstParams = 0;

    /** current estimates */
    protected double[] estParams = null;
    /** estimates of the last completed iteration */
    protected double[] estParamsPrev = null;
    /** Newton direction of the current iteration */
    protected double[] estParamsChg = null;

    /** Cholesky factor of the last Hessian */
    protected DenseSymMatrix hessianChol = null;
    /** generalized inverse of the last Hessian */
    protected DenseSymMatrix hessianGI = null;
    /** [0]: smallest diagonal element of the last Cholesky factor */
    protected double[] minDiagChol = null;
    protected double compTol = 1.0e-12;
    /** number of zero pivots (redundant parameters) in the last decomposition */
    protected int nZeroPiv = 0;

    protected ConverCrit converCritCode = ConverCrit.NOT_ALL;
    protected int lastIter = 0;
    protected double objFunChangeLastIter = 0.0;
    protected double paramChangeLastIter = 0.0;
    protected double accumWeight = 0.0;

    /** statistics needed next */
    protected int accumStatsIndicator = 2;

    protected double objFunCur = 0.0;
    protected double objFunPrevIter = 0.0;
    protected double objFunPrevInner = 0.0;
    protected double objFunInit = 0.0;
    protected double objFunFinal = 0.0;

    protected double[] gradientCur = null;
    protected double[] gradientInit = null;

    protected int maxStepHalvings = 5;
    protected int lastStepHalving = 0;
    protected double initCoef = 1.0;
    protected double curCoef = 1.0;
    protected boolean allSHValues = false;
    protected double[] objFunSHValues = null;

    /** non-redundant parameters of the first decomposition */
    protected CCBitSet redunInit = null;
    /** non-redundant parameters of the last decomposition */
    protected CCBitSet redunCur = null;

    /** true: minimize the objective function, false: maximize it */
    protected boolean minf = true;

    /** buffer for the separation statistics */
    protected double[] probs = new double[3];

    /**
     * Creates an optimizer for nEstParams parameters with default settings.
     */
    public UCPassiveOptimizer(int nEstParams) {
        this(nEstParams, new OptimSettings());
    }

    /**
     * Creates an optimizer for nEstParams parameters. The settings object is kept (not copied)
     * and read at construction.
     */
    public UCPassiveOptimizer(int nEstParams, OptimSettings optimSettings) {
        this.nEstParams = nEstParams;
        this.optimSettings = optimSettings;
        this.estParams = new double[nEstParams];
        this.estParamsPrev = new double[nEstParams];
        this.estParamsChg = new double[nEstParams];
        this.gradientCur = new double[nEstParams];
        this.gradientInit = new double[nEstParams];
        this.hessianChol = new DenseSymMatrix(nEstParams);
        this.hessianGI = new DenseSymMatrix(nEstParams);
        this.minDiagChol = new double[1];
        this.redunInit = new CCBitSet(nEstParams);
        this.redunCur = new CCBitSet(nEstParams);
        this.compTol = optimSettings.getCompTol();
        this.maxStepHalvings = optimSettings.getMaxStephalvings();
        this.allSHValues = optimSettings.getAllSHValues();
        this.minf = optimSettings.getMinimizeObjFun();
        this.objFunSHValues = new double[Math.max(1, maxStepHalvings)];
        setAccumAllStatsIndicator(0);
    }

    @Override
    public boolean initialize(double[] estParams) {
        boolean result = estParams != null && estParams.length == nEstParams;
        if (result) {
            MathFun.dCopy(estParams, this.estParams);
            MathFun.dCopy(estParams, this.estParamsPrev);
            lastIter = 0;
            converCritCode = ConverCrit.NOT_ALL;
            setAccumAllStatsIndicator(0);
            optimState = PassiveOptimizer.OptimState.Initialized;
        } else {
            optimState = PassiveOptimizer.OptimState.Invalid;
        }
        return result;
    }

    /**
     * Asks for the full statistics (objective function, gradient and Hessian) at iteration iter:
     * indicator 1 (expected Hessian) for Fisher scoring, and for the hybrid method while iter is
     * below the number of Fisher iterations; indicator 2 (observed Hessian) otherwise.
     */
    protected void setAccumAllStatsIndicator(int iter) {
        HessianCompMethod method = optimSettings.getHessianMethod();
        if (method == HessianCompMethod.FISHER_SCORING
                || (method == HessianCompMethod.HYBRID && iter < optimSettings.getNFisherIter())) {
            accumStatsIndicator = 1;
        } else {
            accumStatsIndicator = 2;
        }
    }

    /** @return true if value improves on (or equals) reference in the optimization direction */
    protected boolean isBetter(double value, double reference) {
        if (MissingValue.isMissing(value)) {
            return false;
        }
        return minf ? value <= reference : value >= reference;
    }

    /**
     * estParams := estParamsPrev + coef * estParamsChg.
     */
    protected void moveFromPrev(double coef) {
        MathFun.dCopy(estParamsPrev, estParams);
        MathFun.daxpy(nEstParams, coef, estParamsChg, 0, 1, estParams, 0, 1);
    }

    /**
     * Copies gradient and Hessian of accumStats into gradientCur and hessianChol and decomposes
     * the Hessian.
     */
    protected void takeGradientAndHessian(BaseOptAccumStats accumStats) {
        MathFun.dCopy(accumStats.getGradient(), gradientCur);
        accumStats.getHessian().copyTo(hessianChol);
        nZeroPiv = hessianChol.lTChol(compTol, DIAG_CHOL_TOL, minDiagChol, redunCur, false);
    }

    /**
     * Stops with the given reason, going back to the estimates of the last completed iteration.
     */
    protected PassiveOptimizer.OptimState stopAtPrevious(ConverCrit reason, BaseOptAccumStats accumStats) {
        converCritCode = reason;
        MathFun.dCopy(estParamsPrev, estParams);
        objFunFinal = objFunPrevIter;
        hessianChol.copyTo(hessianGI);
        hessianGI.lTInverse();
        accumWeight = accumStats.getAccumWeight();
        return PassiveOptimizer.OptimState.Stopped;
    }

    private boolean isValid(BaseOptAccumStats accumStats, boolean withGradient) {
        if (MissingValue.isMissing(accumStats.getObjFun()) || Double.isInfinite(accumStats.getObjFun())) {
            return false;
        }
        if (withGradient) {
            double[] g = accumStats.getGradient();
            if (g == null || g.length < nEstParams || accumStats.getHessian() == null
                    || accumStats.getHessian().getNRows() != nEstParams) {
                return false;
            }
            for (int i = 0; i < nEstParams; i++) {
                if (MissingValue.isMissing(g[i]) || Double.isInfinite(g[i])) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Starts the first iteration from the statistics at the start values.
     */
    private PassiveOptimizer.OptimState handleInitialized(BaseOptAccumStats accumStats) {
        lastIter++;
        if (!isValid(accumStats, true)) {
            converCritCode = ConverCrit.INVALIDSTATS;
            objFunFinal = accumStats.getObjFun();
            accumWeight = accumStats.getAccumWeight();
            return PassiveOptimizer.OptimState.Stopped;
        }
        objFunCur = accumStats.getObjFun();
        objFunInit = objFunCur;
        objFunPrevIter = objFunCur;
        objFunPrevInner = objFunCur;
        takeGradientAndHessian(accumStats);
        MathFun.dCopy(gradientCur, gradientInit);
        if (redunInit.inSet() == 0) {
            redunInit = redunCur.clone();
        }
        startIteration();
        return PassiveOptimizer.OptimState.InnerLoop;
    }

    /**
     * Computes the Newton direction from the decomposed Hessian and takes the first step.
     */
    protected void startIteration() {
        nZeroPiv = hessianChol.lTSubstitute(gradientCur, estParamsChg);
        lastStepHalving = 0;
        curCoef = initCoef;
        moveFromPrev(curCoef);
        accumStatsIndicator = allSHValues ? 3 : 0;
    }

    /**
     * One step-halving trial: accept the step if the objective function improved, else halve it
     * (or stop when no halving is left).
     */
    private PassiveOptimizer.OptimState handleInnerLoop(BaseOptAccumStats accumStats) {
        objFunCur = accumStats.getObjFun();
        if (isBetter(objFunCur, objFunPrevInner)) {
            setAccumAllStatsIndicator(lastIter);
            return PassiveOptimizer.OptimState.AfterInnerLoop;
        }
        if (lastStepHalving >= maxStepHalvings) {
            lastIter++;
            return stopAtPrevious(ConverCrit.MAX_STEPHALVING, accumStats);
        }
        lastStepHalving++;
        curCoef *= 0.5;
        moveFromPrev(curCoef);
        return PassiveOptimizer.OptimState.InnerLoop;
    }

    /**
     * All step-halving trials in one pass: value i belongs to the step initCoef * 0.5^i; the best
     * value is taken if it improves on the last iteration.
     */
    private PassiveOptimizer.OptimState handleInnerLoopForStepHalving(BaseOptAccumStats accumStats) {
        double[] values = accumStats.getObjFunSHValues();
        int n = values == null ? 0 : values.length;
        int best = -1;
        double bestVal = 0.0;
        for (int i = 0; i < n; i++) {
            double v = values[i];
            if (MissingValue.isMissing(v)) {
                continue;
            }
            if (best < 0 || (minf ? v < bestVal : v > bestVal)) {
                best = i;
                bestVal = v;
            }
        }
        if (best >= 0 && isBetter(bestVal, objFunPrevInner)) {
            lastStepHalving = best;
            curCoef = initCoef * Math.pow(0.5, best);
            moveFromPrev(curCoef);
            objFunCur = bestVal;
            setAccumAllStatsIndicator(lastIter);
            return PassiveOptimizer.OptimState.AfterInnerLoop;
        }
        lastIter++;
        lastStepHalving = Math.max(0, n - 1);
        return stopAtPrevious(ConverCrit.MAX_STEPHALVING, accumStats);
    }

    /**
     * Ends an iteration with the full statistics at the accepted point: checks convergence and,
     * if not converged, starts the next iteration.
     */
    private PassiveOptimizer.OptimState handleAfterInnerLoop(BaseOptAccumStats accumStats) {
        lastIter++;
        if (!isValid(accumStats, true)) {
            return stopAtPrevious(ConverCrit.INVALIDSTATS, accumStats);
        }
        objFunCur = accumStats.getObjFun();
        takeGradientAndHessian(accumStats);
        if (converCritCode == ConverCrit.NOT_ALL) {
            hessianChol.copyTo(hessianGI);
            hessianGI.lTInverse();
            converCritCode = checkForConvergence(accumStats);
        }
        if (converCritCode == ConverCrit.NOT_ALL) {
            objFunPrevIter = objFunCur;
            objFunPrevInner = objFunCur;
            MathFun.dCopy(estParams, estParamsPrev);
            startIteration();
            return PassiveOptimizer.OptimState.InnerLoop;
        }
        accumWeight = accumStats.getAccumWeight();
        objFunFinal = objFunCur;
        return PassiveOptimizer.OptimState.Stopped;
    }

    /**
     * Moves the optimizer on.
     *
     * @return true if the optimizer has stopped
     */
    @Override
    public boolean processAccumStats(BaseOptAccumStats accumStats) {
        if (optimState == PassiveOptimizer.OptimState.Uninitialized) {
            optimState = PassiveOptimizer.OptimState.Invalid;
        } else if (optimState == PassiveOptimizer.OptimState.Initialized) {
            optimState = handleInitialized(accumStats);
        } else if (optimState == PassiveOptimizer.OptimState.InnerLoop) {
            if (allSHValues) {
                optimState = handleInnerLoopForStepHalving(accumStats);
            } else {
                optimState = handleInnerLoop(accumStats);
            }
        } else if (optimState == PassiveOptimizer.OptimState.AfterInnerLoop) {
            optimState = handleAfterInnerLoop(accumStats);
        }
        return optimState == PassiveOptimizer.OptimState.Stopped
                || optimState == PassiveOptimizer.OptimState.Invalid;
    }

    /**
     * Checks separation (when the settings ask for it), the three convergence criteria and the
     * other reasons to stop.
     */
    protected ConverCrit checkForConvergence(BaseOptAccumStats accumStats) {
        ConverCrit result = ConverCrit.NOT_ALL;
        if (optimSettings.getFlagOfCheckingForSeparation()) {
            result = checkForSeparation(accumStats);
            if (result != ConverCrit.NOT_ALL) {
                return result;
            }
        }
        if (checkThreeConvergence(accumStats.getObjFun())) {
            result = ConverCrit.ALL_CONVERGED;
        } else {
            result = checkOtherReasonStop(result);
        }
        return result;
    }

    private void computeChanges() {
        double denomIncr = optimSettings.getDenomIncr();
        objFunChangeLastIter = Math.abs(objFunPrevIter - objFunCur);
        if (!optimSettings.getObjFunAbsChange()) {
            double denom = objFunPrevIter == 0.0 ? denomIncr : objFunPrevIter;
            objFunChangeLastIter /= Math.abs(denom);
        }
        if (optimSettings.getParamAbsChange()) {
            paramChangeLastIter = MathFun.vNrm1Diff(estParams, estParamsPrev);
        } else {
            paramChangeLastIter = MathFun.vMaxRelDiff(estParams, estParamsPrev, denomIncr);
        }
    }

    /**
     * Checks complete and quasi-complete separation of a categorical response, from the
     * iteration given by the settings on: complete separation when the smallest probability of an
     * observed response is within the tolerance of 1; quasi-complete separation when the smallest
     * Cholesky diagonal is small and some probability is close to 0 or 1.
     */
    protected ConverCrit checkForSeparation(BaseOptAccumStats accumStats) {
        ConverCrit result = ConverCrit.NOT_ALL;
        int startIterForCS = optimSettings.getStartIterForCS();
        if (startIterForCS <= 0 || lastIter < startIterForCS) {
            return result;
        }
        accumStats.getProbs(probs);
        double obsRespProbMin = probs[0];
        double obsRespProbMax = probs[1];
        double compProbMin = probs[2];
        boolean complete = 1.0 - obsRespProbMin <= optimSettings.getCompleteSepTol();
        boolean quasi = minDiagChol[0] <= optimSettings.getQuasiSepCholDiagTol()
                && (obsRespProbMax > optimSettings.getQuasiMax() || compProbMin < optimSettings.getQuasiMin());
        OptimSettings.CheckForSeparationOperations op = optimSettings.getCheckForSepOperation();
        if (op != OptimSettings.CheckForSeparationOperations.QuasiComplete && complete) {
            result = ConverCrit.COMPLETE_SEPARATION;
        } else if (op != OptimSettings.CheckForSeparationOperations.Complete && quasi) {
            result = ConverCrit.QUASI_SEPARATION;
        }
        if (result != ConverCrit.NOT_ALL) {
            computeChanges();
        }
        return result;
    }

    /**
     * Checks the enabled criteria (objective function change, parameter change, Hessian
     * criterion g' * H^-1 * g); every enabled criterion with a positive tolerance must hold.
     */
    protected boolean checkThreeConvergence(double objFun) {
        boolean converged = true;
        computeChanges();
        double objFunCrit = optimSettings.getObjFunConverCrit();
        if (optimSettings.getObjFunConverCritCheckFlag() && objFunCrit > 0.0) {
            converged = objFunChangeLastIter < objFunCrit;
        }
        double paramCrit = optimSettings.getParamConverCrit();
        if (converged && optimSettings.getParamConverCritCheckFlag() && paramCrit > 0.0 && nEstParams > 0) {
            converged = paramChangeLastIter < paramCrit;
        }
        double hessCrit = optimSettings.getHessianConverCrit();
        if (converged && optimSettings.getHessianConverCritCheckFlag() && hessCrit > 0.0) {
            double gHg = Math.abs(hessianGI.computeVSV(gradientCur));
            if (!optimSettings.getHessianAbsChange()) {
                double denom = Math.abs(objFun) > 0.0 ? Math.abs(objFun) : optimSettings.getDenomIncr();
                gHg /= denom;
            }
            converged = gHg < hessCrit;
        }
        return converged;
    }

    /**
     * @return MAX_ITERATIONS when the iteration limit is reached, REDUNDANT_HESSIAN when a
     *         parameter that was not redundant at the start has become redundant, otherwise
     *         converCrit
     */
    protected ConverCrit checkOtherReasonStop(ConverCrit converCrit) {
        ConverCrit result = converCrit;
        if (converCrit == ConverCrit.NOT_ALL && lastIter >= optimSettings.getMaxIter()) {
            result = ConverCrit.MAX_ITERATIONS;
        }
        if (converCrit == ConverCrit.NOT_ALL && redunInit.isNewFalse(redunCur, nEstParams)) {
            result = ConverCrit.REDUNDANT_HESSIAN;
        }
        return result;
    }

    @Override
    public int getAccumStatsIndicator() {
        return accumStatsIndicator;
    }

    @Override
    public PassiveOptimizer.OptimState getState() {
        return optimState;
    }


    @Override
    public int getNIterations() {
        return lastIter;
    }

    @Override
    public ConverCrit getStopReason() {
        return converCritCode;
    }

    /** @return the estimates array itself */
    @Override
    public double[] getEstParams() {
        return estParams;
    }

    /**
     * Copies the current estimates into out.
     *
     * @return false if out is too short
     */
    public boolean getEstParams(double[] out) {
        return MathFun.dCopy(estParams, out);
    }

    /** @return the start point of the step-halving points (estimates of the last iteration) */
    public double[] getEstParamsForStepHalving() {
        return estParamsPrev;
    }

    /** @return the direction of the step-halving points */
    public double[] getEstParamsChgForStepHalving() {
        return estParamsChg;
    }

    /** @return the coefficient of the first step-halving point */
    public double getInitCoefForStepHalving() {
        return initCoef;
    }

    @Override
    public DenseSymMatrix getHessianGI() {
        return hessianGI;
    }

    @Override
    public double getObjFunFinal() {
        return objFunFinal;
    }







}
