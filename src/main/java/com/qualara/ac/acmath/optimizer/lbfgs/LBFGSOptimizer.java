package com.qualara.ac.acmath.optimizer.lbfgs;

import com.qualara.ac.acmath.optimizer.BaseOptAccumStats;
import com.qualara.ac.acmath.optimizer.ConverCrit;
import com.qualara.ac.acmath.optimizer.OptimSettings;
import com.qualara.ac.acmath.optimizer.linesearch.LineSearch;
import com.qualara.ac.acmath.optimizer.linesearch.LineSearchImpl;
import com.qualara.ac.acmath.optimizer.linesearch.LineSearchMethod;
import com.qualara.math.MissingValue;
import com.qualara.math.statistics.MathFun;

/**
 * Passive limited-memory BFGS (L-BFGS) optimizer. It needs only the objective function and its
 * gradient: the search direction comes from the last few parameter and gradient changes (two-loop
 * recursion), and the step length from a line search along it.
 * <p>
 * Indicators asked for: 4 - objective function and gradient at {@link #getEstParams()}; 3 -
 * objective function at every step-halving point getEstParamsForStepHalving() + initCoef * 0.5^i
 * * getEstParamsChange() (step-halving line search with all values in one pass); 0 - objective
 * function only (step-halving line search, one point per pass). Here the gradient is the true
 * gradient of the objective function, which is minimized, or maximized when the settings say so.
 */
public class LBFGSOptimizer {

    private static enum State {
        Uninitialized, Initialized, LineSearchLoop, AfterLineSearchLoop, Stopped, Invalid
    }

    private State optimState = State.Uninitialized;
    private final com.qualara.ac.acmath.optimizer.common.OptimSettings settings;
    private final int nEstParams;

    /** +1 to minimize, -1 to maximize (objective and gradient are multiplied by it) */
    private final double sign;

    private final double[] estParams;
    private final double[] estParamsPrev;
    private final double[] estParamsChg;
    private final double[] gradientCur;
    private final double[] gradientPrev;

    /** history of parameter changes s and gradient changes y, used cyclically */
    private final double[][] sHist;
    private final double[][] yHist;
    private final double[] rhoHist;
    private int nHist = 0;
    private int histNext = 0;

    private ConverCrit converCritCode = ConverCrit.NOT_ALL;
    private int lastIter = 0;
    private int accumStatsIndicator = 4;

    private double objFunCur = 0.0;
    private double objFunPrevIter = 0.0;
    private double objFunFinal = 0.0;

    private final LineSearchMethod lineSearchMethod;
    private LineSearchImpl lineSearch = null;
    private final boolean allSHValues;
    private final int maxStepHalvings;
    private int lastStepInLineSearch = 0;
    private double initCoef = 1.0;
    private double curCoef = 1.0;

    /**
     * Creates an optimizer for nEstParams parameters; the settings are read now.
     */
    public LBFGSOptimizer(int nEstParams, OptimSettings optimSettings) {
        this.nEstParams = nEstParams;
        this.settings = optimSettings.toCommon();
        this.sign = settings.getMinimizeObjFun() ? 1.0 : -1.0;
        this.estParams = new double[nEstParams];
        this.estParamsPrev = new double[nEstParams];
        this.estParamsChg = new double[nEstParams];
        this.gradientCur = new double[nEstParams];
        this.gradientPrev = new double[nEstParams];
        int m = Math.max(1, settings.getLengthOfHistory4LBFGS());
        this.sHist = new double[m][nEstParams];
        this.yHist = new double[m][nEstParams];
        this.rhoHist = new double[m];
        this.lineSearchMethod = settings.getLineSearchMethod();
        this.allSHValues = settings.getAllSHValues();
        this.maxStepHalvings = settings.getMaxStephalvings();
    }

    /**
     * Sets the start values.
     *
     * @return false if estParams does not fit
     */
    public boolean initialize(double[] estParams) {
        boolean result = estParams != null && estParams.length == nEstParams;
        if (result) {
            MathFun.dCopy(estParams, this.estParams);
            MathFun.dCopy(estParams, this.estParamsPrev);
            lastIter = 0;
            nHist = 0;
            histNext = 0;
            converCritCode = ConverCrit.NOT_ALL;
            accumStatsIndicator = 4;
            optimState = State.Initialized;
        } else {
            optimState = State.Invalid;
        }
        return result;
    }

    /** @return the indicator of the statistics needed next (4, 3 or 0) */
    public int getAccumStatsIndicator() {
        return accumStatsIndicator;
    }

    private boolean isValidGradient(double[] g) {
        if (g == null || g.length < nEstParams) {
            return false;
        }
        for (int i = 0; i < nEstParams; i++) {
            if (MissingValue.isMissing(g[i]) || Double.isInfinite(g[i])) {
                return false;
            }
        }
        return true;
    }

    private void readObjFunAndGradient(BaseOptAccumStats accumStats) {
        objFunCur = sign * accumStats.getObjFun();
        double[] g = accumStats.getGradient();
        for (int i = 0; i < nEstParams; i++) {
            gradientCur[i] = sign * g[i];
        }
    }

    private void stop(ConverCrit reason, boolean backToPrevious) {
        converCritCode = reason;
        if (backToPrevious) {
            MathFun.dCopy(estParamsPrev, estParams);
            objFunFinal = sign * objFunPrevIter;
        } else {
            objFunFinal = sign * objFunCur;
        }
        optimState = State.Stopped;
    }

    private void moveFromPrev(double coef) {
        MathFun.dCopy(estParamsPrev, estParams);
        MathFun.daxpy(nEstParams, coef, estParamsChg, 0, 1, estParams, 0, 1);
    }

    /**
     * Moves the optimizer on with statistics accumulated as asked.
     *
     * @return true if the optimizer has stopped
     */
    public boolean processAccumStats(BaseOptAccumStats accumStats) {
        switch (optimState) {
            case Uninitialized:
                optimState = State.Invalid;
                break;
            case Initialized:
                processInitialized(accumStats);
                break;
            case LineSearchLoop:
                if (accumStatsIndicator == 3) {
                    processAllSHValues(accumStats);
                } else if (accumStatsIndicator == 0) {
                    processOneSHValue(accumStats);
                } else {
                    processLineSearch(accumStats);
                }
                break;
            case AfterLineSearchLoop:
                processAfterLineSearch(accumStats);
                break;
            default:
                break;
        }
        return optimState == State.Stopped || optimState == State.Invalid;
    }

    private void processInitialized(BaseOptAccumStats accumStats) {
        lastIter++;
        if (!isValidGradient(accumStats.getGradient()) || MissingValue.isMissing(accumStats.getObjFun())) {
            objFunCur = sign * accumStats.getObjFun();
            stop(ConverCrit.INVALIDSTATS, false);
            return;
        }
        readObjFunAndGradient(accumStats);
        objFunPrevIter = objFunCur;
        // first direction: steepest descent, with a first step of 1/||g|| (at most 5)
        double ssq = 0.0;
        for (int i = 0; i < nEstParams; i++) {
            estParamsChg[i] = -gradientCur[i];
            ssq += gradientCur[i] * gradientCur[i];
        }
        if (ssq == 0.0) {
            stop(ConverCrit.ALL_CONVERGED, false);
            return;
        }
        initCoef = Math.min(5.0, 1.0 / Math.sqrt(ssq));
        startLineSearch();
    }

    private void startLineSearch() {
        MathFun.dCopy(gradientCur, gradientPrev);
        lastStepInLineSearch = 0;
        curCoef = initCoef;
        optimState = State.LineSearchLoop;
        if (lineSearchMethod == LineSearchMethod.STEP_HALVING) {
            if (allSHValues) {
                // the trial points are built by the caller from getEstParamsForStepHalving()
                accumStatsIndicator = 3;
            } else {
                moveFromPrev(curCoef);
                accumStatsIndicator = 0;
            }
        } else {
            lineSearch = new LineSearchImpl(settings.getMaxLineSearchIter(), nEstParams, lineSearchMethod,
                    settings.getLineSearchTermRule(), allSHValues, initCoef, settings.getLineSearchTau(),
                    settings.getCompTol());
            lineSearch.initialize(objFunCur, gradientCur, estParamsChg, 0.0, settings.getUpperBoundInLineSearch(),
                    initCoef);
            moveFromPrev(curCoef);
            accumStatsIndicator = 4;
        }
    }

    private void processAllSHValues(BaseOptAccumStats accumStats) {
        double[] values = accumStats.getObjFunSHValues();
        int n = values == null ? 0 : values.length;
        int best = -1;
        double bestVal = 0.0;
        for (int i = 0; i < n; i++) {
            double v = sign * values[i];
            if (!MissingValue.isMissing(v) && (best < 0 || v < bestVal)) {
                best = i;
                bestVal = v;
            }
        }
        if (best >= 0 && bestVal <= objFunPrevIter) {
            lastStepInLineSearch = best;
            curCoef = initCoef * Math.pow(0.5, best);
            moveFromPrev(curCoef);
            accumStatsIndicator = 4;
            optimState = State.AfterLineSearchLoop;
        } else {
            lastIter++;
            stop(ConverCrit.MAX_LINESEARCHITERS, true);
        }
    }

    private void processOneSHValue(BaseOptAccumStats accumStats) {
        lastStepInLineSearch++;
        objFunCur = sign * accumStats.getObjFun();
        if (!MissingValue.isMissing(objFunCur) && objFunCur <= objFunPrevIter) {
            accumStatsIndicator = 4;
            optimState = State.AfterLineSearchLoop;
        } else if (lastStepInLineSearch >= maxStepHalvings) {
            lastIter++;
            stop(ConverCrit.MAX_LINESEARCHITERS, true);
        } else {
            curCoef *= 0.5;
            moveFromPrev(curCoef);
        }
    }

    private void processLineSearch(BaseOptAccumStats accumStats) {
        if (!isValidGradient(accumStats.getGradient())) {
            // a failed evaluation: treat like a too long step
            curCoef *= 0.5;
            lastStepInLineSearch++;
            if (lastStepInLineSearch >= settings.getMaxLineSearchIter()) {
                lastIter++;
                stop(ConverCrit.INVALIDSTATS, true);
            } else {
                moveFromPrev(curCoef);
            }
            return;
        }
        readObjFunAndGradient(accumStats);
        LineSearch.LineSearchState state = lineSearch.doNextIter(objFunCur, gradientCur);
        lastStepInLineSearch = lineSearch.getNIteratons();
        if (state == LineSearch.LineSearchState.LineSearchLoop) {
            curCoef = lineSearch.getStepLength();
            moveFromPrev(curCoef);
        } else if (state == LineSearch.LineSearchState.Completed) {
            // objective and gradient at the accepted point are at hand
            finishIteration();
        } else if (state == LineSearch.LineSearchState.MaxIterReached && objFunCur < objFunPrevIter) {
            finishIteration();
        } else if (state == LineSearch.LineSearchState.MaxIterReached) {
            lastIter++;
            stop(ConverCrit.MAX_LINESEARCHITERS, true);
        } else {
            lastIter++;
            stop(ConverCrit.INVALIDSTATS, true);
        }
    }

    private void processAfterLineSearch(BaseOptAccumStats accumStats) {
        if (!isValidGradient(accumStats.getGradient()) || MissingValue.isMissing(accumStats.getObjFun())) {
            lastIter++;
            stop(ConverCrit.INVALIDSTATS, true);
            return;
        }
        readObjFunAndGradient(accumStats);
        finishIteration();
    }

    /**
     * Ends an iteration at the accepted point (objective and gradient in objFunCur and
     * gradientCur): checks convergence, updates the history and starts the next line search.
     */
    private void finishIteration() {
        lastIter++;
        converCritCode = checkForConvergence();
        if (converCritCode != ConverCrit.NOT_ALL) {
            stop(converCritCode, false);
            return;
        }
        // history pair s = x(k+1) - x(k), y = g(k+1) - g(k); kept only with positive curvature
        double[] s = sHist[histNext];
        double[] y = yHist[histNext];
        double sy = 0.0;
        for (int i = 0; i < nEstParams; i++) {
            s[i] = estParams[i] - estParamsPrev[i];
            y[i] = gradientCur[i] - gradientPrev[i];
            sy += s[i] * y[i];
        }
        if (sy > settings.getCompTol()) {
            rhoHist[histNext] = 1.0 / sy;
            histNext = (histNext + 1) % sHist.length;
            nHist = Math.min(nHist + 1, sHist.length);
        }
        objFunPrevIter = objFunCur;
        MathFun.dCopy(estParams, estParamsPrev);
        computeDirection();
        initCoef = settings.getInitStepInLineSearch();
        startLineSearch();
    }

    /**
     * Two-loop recursion: estParamsChg = -H * g, H the L-BFGS approximation of the inverse
     * Hessian from the history (scaled identity without history).
     */
    private void computeDirection() {
        double[] q = gradientCur.clone();
        double[] alpha = new double[sHist.length];
        int idx = histNext;
        for (int k = 0; k < nHist; k++) {
            idx = (idx - 1 + sHist.length) % sHist.length;
            alpha[idx] = rhoHist[idx] * MathFun.dDot(nEstParams, sHist[idx], 0, 1, q, 0, 1);
            MathFun.daxpy(nEstParams, -alpha[idx], yHist[idx], 0, 1, q, 0, 1);
        }
        double gamma = 1.0;
        if (nHist > 0) {
            int last = (histNext - 1 + sHist.length) % sHist.length;
            double yy = MathFun.dDot(nEstParams, yHist[last], 0, 1, yHist[last], 0, 1);
            if (yy > 0.0) {
                gamma = 1.0 / (rhoHist[last] * yy);
            }
        }
        for (int i = 0; i < nEstParams; i++) {
            q[i] *= gamma;
        }
        for (int k = 0; k < nHist; k++) {
            double beta = rhoHist[idx] * MathFun.dDot(nEstParams, yHist[idx], 0, 1, q, 0, 1);
            MathFun.daxpy(nEstParams, alpha[idx] - beta, sHist[idx], 0, 1, q, 0, 1);
            idx = (idx + 1) % sHist.length;
        }
        double slope = 0.0;
        for (int i = 0; i < nEstParams; i++) {
            estParamsChg[i] = -q[i];
            slope += estParamsChg[i] * gradientCur[i];
        }
        if (!(slope < 0.0)) {
            // not a descent direction (numerical trouble): restart with steepest descent
            nHist = 0;
            histNext = 0;
            for (int i = 0; i < nEstParams; i++) {
                estParamsChg[i] = -gradientCur[i];
            }
        }
    }

    private ConverCrit checkForConvergence() {
        double denomIncr = settings.getDenomIncr();
        double objChange = Math.abs(objFunPrevIter - objFunCur);
        if (!settings.getObjFunAbsChange()) {
            double denom = objFunPrevIter == 0.0 ? denomIncr : objFunPrevIter;
            objChange /= Math.abs(denom);
        }
        double paramChange = settings.getParamAbsChange() ? MathFun.vNrm1Diff(estParams, estParamsPrev)
                : MathFun.vMaxRelDiff(estParams, estParamsPrev, denomIncr);
        boolean anyCheck = false;
        boolean converged = true;
        double objCrit = settings.getObjFunConverCrit();
        if (settings.getObjFunConverCritCheckFlag() && objCrit > 0.0) {
            anyCheck = true;
            converged = objChange < objCrit;
        }
        double paramCrit = settings.getParamConverCrit();
        if (converged && settings.getParamConverCritCheckFlag() && paramCrit > 0.0 && nEstParams > 0) {
            anyCheck = true;
            converged = paramChange < paramCrit;
        }
        if (converged && anyCheck) {
            return ConverCrit.ALL_CONVERGED;
        }
        if (lastIter >= settings.getMaxIter4LBFGS()) {
            return ConverCrit.MAX_ITERATIONS;
        }
        return ConverCrit.NOT_ALL;
    }

    /** @return the current estimates (the optimizer's array) */
    public double[] getEstParams() {
        return estParams;
    }

    /**
     * Copies the current estimates into estParams.
     *
     * @return false if estParams is too short
     */
    public boolean getEstParams(double[] estParams) {
        return MathFun.dCopy(this.estParams, estParams);
    }

    /** @return the start point of the step-halving points (estimates of the last iteration) */
    public double[] getEstParamsForStepHalving() {
        return estParamsPrev;
    }

    /** @return the current search direction */
    public double[] getEstParamsChange() {
        return estParamsChg;
    }

    /** @return the first step length of the current line search */
    public double getInitCoefForLineSearch() {
        return initCoef;
    }

    /** @return the number of completed iterations */
    public int getNIterations() {
        return lastIter;
    }

    /** @return the objective function at the final estimates */
    public double getObjFunFinal() {
        return objFunFinal;
    }

    /** @return why the optimizer stopped (NOT_ALL while running) */
    public ConverCrit getStopReason() {
        return converCritCode;
    }
}
