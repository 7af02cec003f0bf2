package com.qualara.ac.admm.fitting.lbfgs;

import com.qualara.ac.admm.fitting.common.ADMMConverCrit;
import com.qualara.ac.admm.fitting.common.BaseOptAccumStats;
import com.qualara.ac.admm.fitting.common.BaseOptAccumStats.AccumStatsIndicator;
import com.qualara.ac.admm.fitting.common.InnerOptimizer;
import com.qualara.ac.acmath.optimizer.linesearch.LineSearch;
import com.qualara.ac.acmath.optimizer.linesearch.LineSearchImpl;
import com.qualara.ac.acmath.optimizer.linesearch.LineSearchMethod;
import com.qualara.ac.acmath.optimizer.linesearch.LineSearchTermRule;
import com.qualara.ac.admm.setting.OptimSettings;
import com.qualara.ac.admm.setting.OptimSettings.CritChangeType;
import com.qualara.ac.admm.utils.ADMMUtils;
import com.qualara.math.MissingValue;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.statistics.CCBitSet;
import com.qualara.math.statistics.MathFun;

/**
 * Inner optimizer based on limited-memory BFGS (L-BFGS) algorithm. 
 */
public class LBFGSOptimizer implements InnerOptimizer {
    
    // Optimizer state
    private OptimState optimState = InnerOptimizer.OptimState.Uninitialized;
    // Optimizer settings
    private OptimSettings optimSettings = null;
    // The number of estimated parameters (can be presumed to be all beta values)
    private int nEstParams = 0;
    // Stores the most recent estimates of the parameters
    private double[] estParams = null;
    // Indices of parameters that need to be constrained to be nonnegative
    private int[] nonNegInds = null;
    // Stores the estParams at the time of the last completed iteration
    private double[] estParamsPrev = null;
    // Stores the estParams change 
    private double[] estParamsChg = null;    
    // redundant parameters -- initial
    private CCBitSet redunInit = null;
    // redundant parameters -- current
    private CCBitSet redunCur = null;
    // Stop code used to indicate the reason why the algorithm exited
    private ADMMConverCrit converCritCode = ADMMConverCrit.NOT_ALL;
    // lastiter
    private int lastIter = 0;
    //current iteration in "line search" loop
    private int lastStepInLineSearch = 0; 
    // Regularization flag
    private boolean regulFlag = false;    
    // Relative objective function change for the last iteration
    private double objFunChangeLastIter = 0.0;
    // Parameter change for the last iteration
    private double paramChangeLastIter = 0.0;
    // What are needed next: objective function or (objective function & gradient).
    private BaseOptAccumStats.AccumStatsIndicator accumStatsIndicator = AccumStatsIndicator.Gradient;
    // obFunCur: the most recent estimate of the objective function - current
    private double objFunCur = 0.0;
    // obFunPrevIter: the most recent estimate of the objective function - previous iteration
    private double objFunPrevIter = 0.0;
    // objFunPrevLineSearch: the most recent estimate of the objective function - previous step in "line search" loop 
    private double objFunPrevLineSearch = 0.0;
    // The value of the objective function at the initial parameter estimates
    private double objFunInit = 0.0;
    // final value of the objective function
    private double objFunFinal = 0.0;
    // the latest gradient
    private double[] gradientCur = null;
    // previous iteration's gradient
    private double[] gradientPrevIter = null;
    // init value of the gradient vector
    private double[] gradientInit = null;
    // LineSearch
    private LineSearchImpl lineSearch = null;
    // line search method used to adjust step length along search direction
    private LineSearchMethod lineSearchMethod = LineSearchMethod.CUBIC_INTERPOL;   
    // rule for terminating line search loop
    private LineSearchTermRule lineSearchTermRule = LineSearchTermRule.WOLFE; 
    // maximum iteration of line search
    private int maxLineSearchIter = 20;
    // initial step length in the line search
    private double initStepInLineSearch = 1.0;
    // upper bound of the line search step length
    private double upperBoundInLineSearch = 4000.0;
    // used to control the reduction of step length
    private double lineSearchTau = 0.5;
    // whether objective function is computed for all step-halving values at one pass through data
    private boolean allSHValues = false;
    // maximum number of step-halving
    private int maxStepHalvings = 0;
    // initial value of step-length
    private double initCoef = 1.0;
    // current value of step-length
    private double curCoef = 1.0;    
    // Stores objective function values for various step-halving values
    private double[] objFunSHValues = null;   
    // A scalar used to control the stringency of the forcing the parameters to be equal. 
    private double rho = 1.0;
    // U - Z    
    private double[] uMinusZ = null;
    // Temporary storage for scalar
    private double[] vec1 = new double[1];
    // Computational tolerance (used to get rid of small non-zero numbers)
    private double compTol = 1E-12;
    // Accumulated weight
    private double accumWeight = 0.0f;  
    // Stores estimated model-implied probability values
    private double[] probs = null;
    // Helper for computing the direction -- LBFGS
    private LBFGSDirectionHelper directionHelpler = null;
    
    
    /**
     * Allocates every per-parameter buffer at the given size. No settings-driven objects exist yet
     * (line search, direction helper, step-halving buffer), so this constructor alone leaves the
     * optimizer unable to run.
     */
    public LBFGSOptimizer(int nEstParams)
    {
        this.nEstParams = nEstParams;
        this.optimSettings = new OptimSettings();
        this.estParams = new double[nEstParams];
        this.estParamsPrev = new double[nEstParams];
        this.estParamsChg = new double[nEstParams];
        this.nonNegInds = new int[nEstParams];
        this.gradientInit = new double[nEstParams];
        this.gradientCur = new double[nEstParams];
        this.gradientPrevIter = new double[nEstParams];
        // Do not reorder the following 2 statements.
        this.redunInit = new CCBitSet(nEstParams);
        this.redunCur = new CCBitSet(nEstParams);   
        this.redunInit.negate();
        this.redunCur.negate();      
        this.probs = new double[3];
    }
    
    public LBFGSOptimizer(int nEstParams, OptimSettings optimSettings)
    {
        // Settings are applied after the buffers exist, because the line search and direction
        // helper are sized from nEstParams.
        this(nEstParams);
        setOptimSettings(optimSettings);
    }
    
    
    /**
     * Store the optimization settings.
     * @param optimSettings
     */
    private void setOptimSettings(OptimSettings optimSettings) {
        // the following 4 assignments/settings must come first
        this.optimSettings = optimSettings;
        this.compTol = this.optimSettings.getCompTol();
        this.maxStepHalvings = this.optimSettings.getMaxStephalvings();
        this.allSHValues = this.optimSettings.getAllSHValues(); 

        // The step-halving buffer exists only when all step-halving values are evaluated in one
        // pass and at least one halving is allowed. Otherwise it stays null, and the all-values
        // path must not be reached.
        if (this.allSHValues && (this.maxStepHalvings > 0)) {
            this.objFunSHValues = new double[this.maxStepHalvings];
        }
        
        this.lineSearchMethod = this.optimSettings.getLineSearchMethod();
        this.lineSearchTermRule = this.optimSettings.getLineSearchTermRule();
        this.maxLineSearchIter = this.optimSettings.getMaxLineSearchIter();
        
        this.initStepInLineSearch = this.optimSettings.getInitStepInLineSearch();
        this.upperBoundInLineSearch = this.optimSettings.getUpperBoundInLineSearch();
        this.lineSearchTau = this.optimSettings.getLineSearchTau();
        // This is only the default first step. processInitialized replaces it with a
        // gradient-based value on the first iteration.
        this.initCoef = this.initStepInLineSearch;

        this.lineSearch = new LineSearchImpl(this.maxLineSearchIter, this.nEstParams, this.lineSearchMethod, 
                this.lineSearchTermRule, this.allSHValues,
                this.initCoef, this.lineSearchTau, this.compTol);
        
        this.directionHelpler = new LBFGSDirectionHelper(this.nEstParams, 
                                                      optimSettings.getLengthOfHistory4LBFGS());        
    }

    
    @Override
    /**
     * Initialization.
     * 
     * @param estParams:  initial parameter estimates
     */
    public boolean initialize(double[] estParams) {
        boolean result = false;
        
        // If the copy fails, the state becomes Invalid, and processAccumStats never leaves
        // Invalid.
        result = MathFun.dCopy(estParams, this.estParams);
        if (result) {
            MathFun.dCopy(estParams, this.estParamsPrev );
            this.optimState = InnerOptimizer.OptimState.Initialized;
            // Iteration count restarts so the first processed stats are treated as iteration 1.
            this.lastIter = 0;
            this.converCritCode = ADMMConverCrit.NOT_ALL;
        } else {
            this.optimState = InnerOptimizer.OptimState.Invalid;
        }        

        return result;
    }

    
    /**
     * Get the information about what is needed next (from the accumStats).
     * 
     * @return AccumStatsIndicator
     */
    @Override
    public AccumStatsIndicator getAccumStatsIndicator() {
        return this.accumStatsIndicator;
    }

    
    /**
     * Set up search direction, line search.
     *
     * @param accumStats Contains the accumulated statistics across data matrix parts used in computing the objective 
     *                   function, gradient, Hessian and/or Generalized Inverse of the Hessian.
     * @return  the OptimState
     */
    @Override
    public OptimState processAccumStats(BaseOptAccumStats accumStats) {
        
        // This runs before the state dispatch, so an unusable gradient stops the optimizer from
        // any state, including Uninitialized. Parameters roll back to the last completed
        // iteration, except under nonnegative regression, where the current values are kept.
        if (!isValidStats(accumStats.getGradient())) {
            if (this.optimSettings.getNonNegRegression() == false) {
                MathFun.dCopy(this.estParamsPrev, this.estParams);
            }
            this.objFunFinal = this.objFunPrevIter;
            this.accumWeight = accumStats.getAccumWeight();
            this.converCritCode = ADMMConverCrit.INVALIDSTATS;
            this.optimState = InnerOptimizer.OptimState.Stopped;
        }            
        
        if (this.optimState != InnerOptimizer.OptimState.Invalid) {
            // Stats arriving before initialize mark the optimizer Invalid permanently.
            if (this.optimState == InnerOptimizer.OptimState.Uninitialized) {
                this.optimState = InnerOptimizer.OptimState.Invalid;
            } else if (this.optimState == InnerOptimizer.OptimState.Initialized) {
                this.processInitialized(accumStats);
            } else if (this.optimState == InnerOptimizer.OptimState.LineSearchLoop) {
                if (this.allSHValues && (this.lineSearchMethod == LineSearchMethod.STEP_HALVING)) {
                    // The counter is incremented before processing. In the all-values path,
                    // findStep then overwrites it with the chosen halving index.
                    this.lastStepInLineSearch++;
                    this.processAllSHValues(accumStats);
                } else if (this.lineSearchMethod == LineSearchMethod.STEP_HALVING) {
                    this.lastStepInLineSearch++;
                    this.processOneSHValue(accumStats);
                } else {
                    // Interpolating line searches track their own trial count;
                    // lastStepInLineSearch is read back from the line search.
                    this.processOtherLineSearchMethod(accumStats);
                }
            } else if (this.optimState == InnerOptimizer.OptimState.AfterLineSearchLoop) {
                this.processAfterLineSearch(accumStats);
            } // else do nothing (stopped)
        } 
        
        return this.optimState;
    }

    
    /**
     * Check if this Optimizer instance has exited.
     * @return true if the optimizer is finished (converged or otherwise stopped)
     */
    @Override
    public boolean finished() {
        return this.optimState == InnerOptimizer.OptimState.Stopped;
    }
    
    /**
     * 
     * @return int: indicating the number of completed iterations
     */
    @Override
    public int getNIterations() {
        return this.lastIter;
    }   
    
    /**
     * 
     * @return int: indicating the number of completed iterations in line search
     */    
    public int getlastStepInLineSearch(){
    	return this.lastStepInLineSearch;
    }


    /**
     * @return The stop code indicating the reason why the optimization algorithm exited.
     */
    @Override
    public ADMMConverCrit getStopReason() {
        return this.converCritCode;
    }

      
    /**
     * Get generalized inverse of the Hessian.
     * @return DenseSymMatrix
     */
    @Override
    public DenseSymMatrix getHessianGI() {
       // Always null; this optimizer keeps no Hessian or inverse-Hessian matrix.
       return null;
    }

    
    /**
     * Get most recent parameter estimates.
     * @return double[]
     */
    @Override
    public double[] getEstParams() {
        // This is the internal array itself; changes made by the caller alter the optimizer's
        // state.
        return this.estParams;        
    }
    
    
    /**
     * Get constraint info.
     * @return int[]
     */
    @Override
    public int[] getNonNegIndices() {
        return this.nonNegInds;
    }

    
    /**
     * Get final parameter estimates.
     * @return status
     */
    public boolean getEstParams(double[] estParams) {
        // Copies into the caller's array instead of exposing the internal one.
        return MathFun.dCopy(this.estParams, estParams);
    }   
    
    
    /**
     *  Returns the change in parameters for the last completed iteration of the optimizer.
     * @return paramChangeLastIter
     */
    public double getParamChangeLastIter() {
      return this.paramChangeLastIter;
    }
    
    
    /**
     *  Get the change in the objective function for the last completed iteration of the optimizer.
     * @return objFunChangeLastIter
     */    
    public double getObjFunChangeLastIter() {
      return this.objFunChangeLastIter;
    }
    
    
    /**
     * @return The value of the objective function based on the initial parameter estimates of the optimizer.
     */
    public double getObjFunInit() {
        return this.objFunInit;
    }
  
    
    /**
     * 
     * @return double
     */
    @Override
    public double getObjFunFinal() {
        return this.objFunFinal;
    }   
    
    
    /**
     * Get the value of gradient based on the initial parameter estimates of the optimizer.
     * @return double array
     */
    public double[] getGradientInit() {
        return this.gradientInit;
    }
    
    
    /**
     * Get the latest gradient.
     * @return double array
     */
    public double[] getGradient() {
        return this.gradientCur;
    }
    
    
    /**
     * Set the initial mask of redundant parameters. 
     */
    @Override
    public void setRedunInit(CCBitSet redInit) {
        if (this.optimSettings.getNumberOfParameters() < 
            this.optimSettings.getThreshold4LargeP()) {
            // Only below the large-P threshold is the caller's mask adopted. The clone keeps later
            // changes to the caller's set out. redunCur then aliases redunInit, so a change to
            // either shows in both.
            this.redunInit = redInit.clone();
            this.redunCur = redunInit;
        }
    }

    
    /**
     *  get initial mask of redundant parameters
     */
    @Override
    public CCBitSet getRedunInit() {
        return this.redunInit;
    }
    
    
    /**
     * Get the mask of current redundant parameters.
     * @return CCBitSet
     */
    @Override
    public CCBitSet getRedunCur() {
        return this.redunCur;
    }

    
    /**
     * Get state of the optimizer.
     * @return OptimState
     */
    @Override
    public OptimState getState() {
        return this.optimState;
    }
    
    
    /**
     *  Returns previous estimate of the parameters of the $beta$ regression function. 
     * @return double[]
     */
    public double[] getEstParamsForStepHalving() {
        return this.estParamsPrev;
    }
    
    
    /**
     *  Returns the change in estParams from estParamsPrev.
     * @return double[]
     */
    @Override
    public double[] getEstParamsChange() {
          return this.estParamsChg;
    }

    
    /**
     *  get initial value of step-length in the line search.
     * @return double
     */
    public double getInitCoefForLineSearch() {
        return this.initCoef;
    }
    
    
    /**
     * Get the accumulated weight.
     * @return double
     */
    public double getAccumWeight() {
        return this.accumWeight;
    }
 
    
    /**
     *   For regularization
     * @param vectorU: double[]
     * @param vectorZ: double[]
     * @return Boolean -- true if All OK
     */
    @Override
    public boolean setForRegularization(double[] vectorU, 
                                        double[] vectorZ
                                        ) {
    	// Cleared first, so a call with arrays that are too short turns regularization off instead
    	// of keeping an older U - Z.
    	this.regulFlag = false;

        // Longer vectors are accepted; only the first nEstParams entries are used.
        if ((vectorU.length >= this.nEstParams) &&
            (vectorZ.length >= this.nEstParams)
            ) { 
            // rho is captured now; later settings changes do not affect it until the next call.
            this.rho = this.optimSettings.getRho();
            this.uMinusZ = new double[this.nEstParams];
            for (int i = 0; i < this.nEstParams; i++) {
                this.uMinusZ[i] = vectorU[i] - vectorZ[i];
            }
            this.regulFlag = true;
        }
        return this.regulFlag;
    }
        
    
    /**
     * Process after initialization
     * @param accumStats
     */
    private void processInitialized(BaseOptAccumStats accumStats) {
        double accumObjFun = 0.0;
        double[] accumGradient = null;
        double ssq = 0.0;

        // The first evaluated point counts as iteration 1, so its history slot is lastIter - 1 =
        // 0.
        this.lastIter++;

        // Regularization for ADMM
        if (this.regulFlag) {
            this.regularizeAccumStats(accumStats, this.vec1, this.gradientCur);  
            this.objFunCur = this.vec1[0];
        } else {
            // objective function is used here
            accumObjFun = accumStats.getObjFun();
            this.objFunCur = accumObjFun;
            // compute gradient
            accumGradient = accumStats.getGradient();
            MathFun.dCopy(accumGradient, this.gradientCur); 
        }  

        this.objFunInit = this.objFunCur;
        this.objFunPrevIter = this.objFunCur;
        // All three reference values start equal, so the first line search compares against the
        // initial objective.
        this.objFunPrevLineSearch = this.objFunCur;
        MathFun.dCopy(this.gradientCur, this.gradientInit);       
        MathFun.dCopy(this.gradientCur, this.gradientPrevIter);       
        
        // Save value of X and gradient, then use steepest descent as the initial search direction -- p(0)
        this.directionHelpler.saveHistory(this.lastIter - 1, this.estParams, this.gradientCur);  

        // The first search direction is steepest descent, since no curvature history exists yet.
        for (int i = 0; i < gradientCur.length; i++) {
            this.estParamsChg[i] = -this.gradientCur[i];
        }

        // compute inital step-length
        for (int i = 0; i < this.nEstParams; i++) {
            ssq += (this.gradientInit[i] * this.gradientInit[i]);
        }
        // The initial step is 1/||g|| capped at 5. For gradient (3, 4): ||g|| = 5, so the step is
        // 0.2. For ||g|| = 0.1 the value 10 is capped to 5. A zero gradient gives Infinity, which
        // fails the < 5 test, so the step becomes 5.
        ssq = 1.0/Math.sqrt(ssq);
    
        this.initCoef = 5.0;
        if (ssq < 5.0) this.initCoef = ssq;
        
        this.optimState = InnerOptimizer.OptimState.LineSearchLoop;
        this.lastStepInLineSearch = 0;
        this.curCoef = this.initCoef;
        if (this.lineSearchMethod == LineSearchMethod.STEP_HALVING) {
            // Step halving moves the parameters immediately and then needs only objective values
            // at the trial point.
            ADMMUtils.daxpyWCon(this.nEstParams, 
                                this.curCoef, 
                                this.estParamsChg, 
                                this.estParams, 
                                this.nonNegInds, 
                                this.optimSettings.getNonNegRegression(), 
                                this.optimSettings.getIsUseIntercept()
                                );
            this.accumStatsIndicator = AccumStatsIndicator.ObjFun;
            if (this.allSHValues) {
                this.accumStatsIndicator = AccumStatsIndicator.ObjFunSHAll;
            } 
        } else {
            this.accumStatsIndicator = AccumStatsIndicator.Gradient;
            // Interpolating searches are initialized at the current point (lower bound 0) before
            // the parameters move. Each trial then needs both objective and gradient.
            this.lineSearch.initialize(this.objFunCur, 
                                        this.gradientCur, 
                                        this.estParamsChg, 
                                        0.0, 
                                        this.upperBoundInLineSearch, 
                                        this.curCoef);

            // update beta and continue looking for step-length in line search;
            ADMMUtils.daxpyWCon(this.nEstParams, 
                                this.curCoef, 
                                this.estParamsChg, 
                                this.estParams, 
                                this.nonNegInds, 
                                this.optimSettings.getNonNegRegression(), 
                                this.optimSettings.getIsUseIntercept()
                                );
        }
    }
    
               
    /**
     * Process for all set-halving values
     * @param accumStats
     */
    private void processAllSHValues(BaseOptAccumStats accumStats) {
    //==================================================
    // Computes the objective function for all of the 
    // step-halving values.
    // Then, go through the objective function values to see
    // if there is a decrease.
    //==================================================
        
        // Get objective function values for all the step-halving values
        accumStats.getObjFunSHValues(this.objFunSHValues);

        // compute regularized objective function
        if (this.regulFlag) {
            // Must run before findStep, because the penalty depends on each candidate point and
            // changes which step is smallest.
            this.regularizeAllSHValues();
        }

        // Find the index of the step-length with the smallest
        // objective function value.
        this.lastStepInLineSearch = findStep();
        
        // Here lastStepInLineSearch is the chosen halving index. Index i corresponds to step
        // initCoef * 0.5^i.
        this.objFunCur = this.objFunSHValues[this.lastStepInLineSearch];
        
        // Ties are accepted. Only a strictly larger objective at the best candidate ends the
        // optimization.
        if (this.objFunCur <= this.objFunPrevLineSearch) {
            this.accumStatsIndicator = AccumStatsIndicator.Gradient;
            this.optimState = InnerOptimizer.OptimState.AfterLineSearchLoop;
        } else {
            // The failed iteration is still counted. The reported objective comes from the last
            // completed iteration.
            this.lastIter++;
            this.converCritCode = ADMMConverCrit.MAX_LINESEARCHITERS;
            if (this.optimSettings.getNonNegRegression() == false) {
                MathFun.dCopy(this.estParamsPrev, this.estParams);
            }
            this.objFunFinal = this.objFunPrevIter;
            this.accumWeight = accumStats.getAccumWeight();
            this.optimState = InnerOptimizer.OptimState.Stopped;
        }
    }


    /**
     * Process when there is only one set-halving value for each iteration.
     * @param accumStats
     */
    private void processOneSHValue(BaseOptAccumStats accumStats) {
    //==================================================
    // Update estParams, and then computes the objective function for each 
    // step-halving value.
    // Then, go through the objective function values to see
    // if there is a decrease.
    //==================================================

        // Get objective function values for the step-halving value
        this.objFunCur = accumStats.getObjFun();
        if (this.regulFlag) {
            this.objFunCur = regularizeObjFun(this.objFunCur, this.estParams); 
        }
        
        if (this.objFunCur <= this.objFunPrevLineSearch) {
            this.accumStatsIndicator = AccumStatsIndicator.Gradient;
            this.optimState = InnerOptimizer.OptimState.AfterLineSearchLoop;
        } else {
            // With the counter incremented before this call, exactly maxStepHalvings trial steps
            // are evaluated. For example, with initCoef 1 and maxStepHalvings 3, the trials are 1,
            // 0.5 and 0.25, then the optimizer stops. With 0, the optimizer stops after the first
            // trial.
            if (this.lastStepInLineSearch >= this.maxStepHalvings) {
                this.lastIter++;
                this.converCritCode = ADMMConverCrit.MAX_LINESEARCHITERS;
                if (this.optimSettings.getNonNegRegression() == false) {
                   MathFun.dCopy(this.estParamsPrev, this.estParams);
                }
                this.objFunFinal = this.objFunPrevIter;
                this.accumWeight = accumStats.getAccumWeight();
                this.optimState = InnerOptimizer.OptimState.Stopped;
            } else {
                // update step-length;
                this.curCoef *= 0.5;
                // reset parameter -- get back to beta-prev
                MathFun.dCopy(this.estParamsPrev, this.estParams);
                // update beta
                ADMMUtils.daxpyWCon(this.nEstParams, 
                                    this.curCoef, 
                                    this.estParamsChg, 
                                    this.estParams, 
                                    this.nonNegInds, 
                                    this.optimSettings.getNonNegRegression(), 
                                    this.optimSettings.getIsUseIntercept()
                        );
            }
        }
    }
    

    /**
     * Process for other line-line search algorithms.
     * @param accumStats
     */
    private void processOtherLineSearchMethod(BaseOptAccumStats accumStats) {
        double tmpCurCoef = 0.0;
        double accumObjFun = 0.0;
        double[] accumGradient = null;
        LineSearch.LineSearchState lineSearchState = null;
        
        if (this.regulFlag) {
            this.regularizeAccumStats(accumStats, this.vec1, this.gradientCur);  
            this.objFunCur = this.vec1[0];
        } else {
            // objective function is used here
            accumObjFun = accumStats.getObjFun();
            this.objFunCur = accumObjFun;
            // compute gradient
            accumGradient = accumStats.getGradient();
            MathFun.dCopy(accumGradient, this.gradientCur);  
        }        

        // The objective and gradient given here are at the current trial point, which is what the
        // line search's termination rule tests.
        lineSearchState = lineSearch.doNextIter(this.objFunCur, this.gradientCur);
        this.lastStepInLineSearch = lineSearch.getNIteratons();
        
        // line search not completed yet -- try the next step-length
        if (lineSearchState == LineSearch.LineSearchState.LineSearchLoop) {
            // reset parameter -- get back to beta-prev
            MathFun.dCopy(this.estParamsPrev, this.estParams);  
            tmpCurCoef = lineSearch.getStepLength();
            this.curCoef = tmpCurCoef;
            ADMMUtils.daxpyWCon(this.nEstParams, 
                                this.curCoef, 
                                this.estParamsChg, 
                                this.estParams, 
                                this.nonNegInds, 
                                this.optimSettings.getNonNegRegression(), 
                                this.optimSettings.getIsUseIntercept()
                                );
        } else if (lineSearchState == LineSearch.LineSearchState.Completed) {
            // The accepted point is evaluated once more: processAfterLineSearch reads the
            // objective and gradient from the next pass.
            this.accumStatsIndicator = AccumStatsIndicator.Gradient;
            this.optimState = InnerOptimizer.OptimState.AfterLineSearchLoop;
        } else if (lineSearchState == LineSearch.LineSearchState.MaxIterReached) {
            // After too many line-search trials, the last point is kept only if it strictly
            // improves on the previous iteration. This is stricter than the ties-accepted rule
            // used by step halving.
            if (this.objFunCur < this.objFunPrevIter) {
                this.accumStatsIndicator = AccumStatsIndicator.Gradient;
                this.optimState = InnerOptimizer.OptimState.AfterLineSearchLoop;
            } else {
                this.lastIter++;
                this.converCritCode = ADMMConverCrit.MAX_LINESEARCHITERS;
                if (this.optimSettings.getNonNegRegression() == false) {
                   MathFun.dCopy(this.estParamsPrev, this.estParams);
                }
                this.objFunFinal = this.objFunPrevIter;
                this.accumWeight = accumStats.getAccumWeight();
                this.optimState = InnerOptimizer.OptimState.Stopped;
            }
        } else {           
            // Any other line-search state is treated as invalid statistics and stops immediately.
            this.converCritCode = ADMMConverCrit.INVALIDSTATS;
            this.optimState = InnerOptimizer.OptimState.Stopped;            
        }
    }
    
    
    /**
     * Processing after step-halving.
     * @param accumStats
     */
    private void processAfterLineSearch(BaseOptAccumStats accumStats) {
        // Counts the iteration whose line search just completed.
        this.lastIter++;  
        if (this.regulFlag) {
            this.regularizeAccumStats(accumStats, this.vec1, this.gradientCur);  
            this.objFunCur = this.vec1[0];
        } else {
            // objective function is used here
            this.objFunCur = accumStats.getObjFun();
            // compute gradient
            double[] accumGradient = accumStats.getGradient();
            MathFun.dCopy(accumGradient, this.gradientCur);  
        }

        // A stop code already set is kept; convergence is tested only while none is set.
        if (this.converCritCode == ADMMConverCrit.NOT_ALL) {
            this.converCritCode = checkForConvergence(accumStats);
        }

        if (this.converCritCode == ADMMConverCrit.NOT_ALL) {

            // objFunPrevIter is updated only after the convergence check, because that check
            // compares the current objective against it.
            this.objFunPrevIter = this.objFunCur;
            
            MathFun.dCopy(this.gradientCur, this.gradientPrevIter);
            // estParamsPrev must hold the new iterate before the next trial step is applied, since
            // every trial is measured from it.
            MathFun.dCopy(this.estParams, this.estParamsPrev);           
            
            // compute change of parameter, save it to p(k-1)
            this.directionHelpler.computeChangeOfParameter(this.estParams, this.gradientCur, this.estParamsChg,
                                                           this.optimSettings.getNonNegRegression(), 
                                                           this.optimSettings.getIsUseIntercept());
            // save X(k-1) and gradient in the history
            this.directionHelpler.saveHistory(this.lastIter - 1, this.estParams, this.gradientCur);       
            
            // Later iterations start from the configured step; the 1/||g|| rule applies only to
            // the first iteration.
            this.initCoef = this.initStepInLineSearch;
            this.lastStepInLineSearch = 0;
            // next step-length;
            this.curCoef = this.initCoef;
            this.objFunPrevLineSearch = this.objFunCur;
            
            // update beta and continue looking for step-length in line search;
            ADMMUtils.daxpyWCon(this.nEstParams, 
                                this.curCoef, 
                                this.estParamsChg, 
                                this.estParams, 
                                this.nonNegInds, 
                                this.optimSettings.getNonNegRegression(), 
                                this.optimSettings.getIsUseIntercept()
                                );
            this.optimState = InnerOptimizer.OptimState.LineSearchLoop;
            this.accumStatsIndicator = AccumStatsIndicator.Gradient;
            // next step for line search
            if (this.lineSearchMethod != LineSearchMethod.STEP_HALVING) {
                this.lineSearch.initialize(this.objFunCur, this.gradientCur, this.estParamsChg, 
                            0.0, this.upperBoundInLineSearch, this.initCoef);
            } else {  // next step for line search
                if (this.allSHValues) {
                    this.accumStatsIndicator = AccumStatsIndicator.ObjFunSHAll;
                } else {
                    this.accumStatsIndicator = AccumStatsIndicator.ObjFun;
                }
            }  
        } else {
            this.accumWeight = accumStats.getAccumWeight();
            // On stopping here, the parameters stay at the accepted point and its objective is
            // final.
            this.objFunFinal = this.objFunCur;
            this.optimState = InnerOptimizer.OptimState.Stopped;          
        } 
    }
    
    
    /**
     * Regulazation -- for all accumulated stats.
     * @param accumStats
     * @param regulObjFun
     * @param regulGradient
     * @return boolean
     */
    private boolean regularizeAccumStats(BaseOptAccumStats accumStats, 
                                         double[] regulObjFun, 
                                         double[] regulGradient
                                         ) {
    	boolean result = false;    
        double[] estparams = null;
        double xMinusZPlusU = 0.0;
        double ssq = 0.0;
        double accumObjFun = 0.0;
        double[] accumGradient = null;
        
    	// Output lengths must match exactly. Otherwise nothing is written and false is returned.
    	if (this.regulFlag && 
            (regulObjFun.length == 1) && 
            (regulGradient.length == this.nEstParams)
            ) {
    		
            estparams = this.estParams;

            accumObjFun = accumStats.getObjFun();
            accumGradient = accumStats.getGradient();
            
            result = (accumGradient.length == this.nEstParams);           
            if (!result) return result;

            for (int i = 0; i < this.nEstParams; i++) {
                // The penalty term is x + u - z. The objective gains rho/2 * ||x + u - z||^2 and
                // the gradient gains rho * (x + u - z). Example: rho 2, x 1, u - z = -0.5 gives
                // term 0.5, adding 0.25 to the objective and 1 to that gradient entry.
                xMinusZPlusU = estparams[i] + this.uMinusZ[i];
                ssq += (xMinusZPlusU * xMinusZPlusU);
                regulGradient[i] = accumGradient[i] + this.rho * xMinusZPlusU;
            }
            regulObjFun[0] = accumObjFun + this.rho * 0.5 * ssq;               
        }
        
    	return result;
    }
    

    /**
     * regulazation -- for accumulated objective function
     * @param accumObjFun
     * @param estParams
     * @return objFun
     */
    private double regularizeObjFun(double accumObjFun, 
                                    double[] estParams
                                    ) {
        double result = accumObjFun;
        double ssq = 0.0;
        double xMinZPlusU = 0.0;
        
        // The same penalty as regularizeAccumStats, applied to the objective only, at the given
        // point.
        for (int i = 0; i < this.nEstParams; i++) {
            xMinZPlusU = estParams[i] + this.uMinusZ[i];
            ssq += (xMinZPlusU * xMinZPlusU);
        }
        result += this.rho * 0.5 * ssq;
        
        return result;
    }
    
    
    /**
     * Regulazation -- for all SH values
     */
    private void regularizeAllSHValues() {
        double accumObjFun = 0.0;
        double regulObjFun = 0.0;
        
        // Rebuilds each candidate point in the same order the step-halving values were produced:
        // index i uses initCoef * 0.5^i.
        double curCoef = this.initCoef;
            
        for (int i = 0; i < this.maxStepHalvings; i++ ) {
            accumObjFun = this.objFunSHValues[i];
            // Reset this.estParams to this.estParamsPrev
            MathFun.dCopy(this.estParamsPrev, this.estParams);            
            ADMMUtils.daxpyWCon(this.nEstParams, 
                                curCoef, 
                                this.estParamsChg, 
                                this.estParams, 
                                this.nonNegInds, 
                                this.optimSettings.getNonNegRegression(), 
                                this.optimSettings.getIsUseIntercept()
                                );
            // estParams is left at the smallest step afterwards; findStep resets it to the chosen
            // one.
            regulObjFun = regularizeObjFun(accumObjFun, this.estParams);
            this.objFunSHValues[i] = regulObjFun;
            curCoef *= 0.5;
        }
    }
    

    /**
    * Uses the step-halving values to find the 
    * index of the step-length with the smallest
    * objective function value, and updates
    * estParams with that step-length.
    *
    * @return int
    */
    public int findStep() {
        // Returns the index of the smallest objective. Strict comparison keeps the earliest,
        // larger step on ties. Example: initCoef 1 and values [5, 4, 4] give index 1 and step 0.5.
        int result = 0;
        double objFun = 0.0;
        double curVal = 0.0;
        boolean better = false;
        double curCoefSaved = 0.0;
        
        objFun = this.objFunSHValues[0];
        
        this.curCoef = this.initCoef;
        curCoefSaved = this.initCoef;
        
        for (int i = 1; i < (this.maxStepHalvings); i++ ) {
            curVal = this.objFunSHValues[i];
            this.curCoef *= 0.5;
            better = (objFun > curVal);
            if (better) {  
                result = i;
                objFun = curVal;
                curCoefSaved = this.curCoef;
            } 
        }

        // Reset this.estParams to this.estParamsPrev        
        this.curCoef = curCoefSaved;
        // estParams is rebuilt from the previous iterate at the chosen step, replacing whatever
        // trial point was left.
        MathFun.dCopy(this.estParamsPrev, this.estParams);
        ADMMUtils.daxpyWCon(this.nEstParams, 
                            this.curCoef, 
                            this.estParamsChg, 
                            this.estParams, 
                            this.nonNegInds, 
                            this.optimSettings.getNonNegRegression(), 
                            this.optimSettings.getIsUseIntercept()
                            );

        return result;
    } 
    
    
    /**
     * Handles checking the convergence criteria and determining the
     * next iteration index.  If the algorithm has exited, handles setting the stop reason.
     */
    private ADMMConverCrit checkForConvergence(BaseOptAccumStats accumStats) {
        boolean converged = true;

        // Check for separation
        ADMMConverCrit result = ADMMConverCrit.NOT_ALL;

        // Check for complete separation or quasi-complete separation
        if (this.optimSettings.getFlagOfCheckingForSeparation()) {
            // A detected separation ends the check without testing the regular criteria.
            result = checkForSeparation(accumStats);
            if ( result != ADMMConverCrit.NOT_ALL) {
                return result;
            }
        }

        // Let's see if the convergence criteria have been met
        converged = checkThreeConvergenceCriteria(accumStats.getObjFun());
        if (converged) {
            result = ADMMConverCrit.ALL_CONVERGED;
        } else {
        	result = checkForOtherReasonsToStop(result);
        }
        
        return result;
    }


    /**
     * Check for complete separation or quasi-complete separation
     */
    private ADMMConverCrit checkForSeparation(BaseOptAccumStats accumStats) {
        ADMMConverCrit result = ADMMConverCrit.NOT_ALL;
        
        int startIterForCS = optimSettings.getStartIterForCS(); 

        // The separation test is off when startIterForCS is 0 or less, and also before that
        // iteration.
        if ((startIterForCS > 0) && (this.lastIter >= startIterForCS)) {
            // Check for complete separation or quasi-complete separation
            result = checkForCQCSeparation(accumStats);
            // If Complete or QuasiComplete separation, then stop
            if (result != ADMMConverCrit.NOT_ALL) {

                CritChangeType objFunChangeType = optimSettings.getObjFunChangeType();
                CritChangeType paramChangeType = optimSettings.getParamChangeType();
                double denomIncr = optimSettings.getDenomIncr();

                // Store objective change
                this.objFunChangeLastIter = Math.abs(this.objFunPrevIter - this.objFunCur);
                // Change values are stored here too, so the getters report this iteration even
                // when separation stops it.
                if (objFunChangeType == CritChangeType.Relative) {
                    double denom = (this.objFunPrevIter == 0.0 ? denomIncr : this.objFunPrevIter);
                    this.objFunChangeLastIter /= Math.abs(denom);
                }
                
                // Store parameter change
                if (paramChangeType == CritChangeType.Absolute) {
                	this.paramChangeLastIter = MathFun.vNrm1Diff(this.estParams, this.estParamsPrev);
                } else { // relative change
                	this.paramChangeLastIter = MathFun.vMaxRelDiff(this.estParams, this.estParamsPrev, denomIncr);
                }
            }
        }
        return result;    
    }
    
    
    /**
     * Check for complete or quasi-complete separation.
     */
    private ADMMConverCrit checkForCQCSeparation(BaseOptAccumStats accumStats) {
    	ADMMConverCrit result = ADMMConverCrit.NOT_ALL;
    	double obsRespProbMin = 0.0;
    	double completeSepTol = this.optimSettings.getCompleteSepTol();
        
    	accumStats.getProbs(this.probs);
    	obsRespProbMin = this.probs[0];
    	
    	// Stops when the smallest value in probs[0] is within the tolerance of 1. Example:
    	// tolerance 1e-6 and value 0.9999995 gives 5e-7 <= 1e-6. Only COMPLETE_SEPARATION is ever
    	// returned here.
    	if ((1.0 - obsRespProbMin) <= completeSepTol) {
            result = ADMMConverCrit.COMPLETE_SEPARATION;
    	}

    	return result;    
    }
    
    
    /**
     * Check the three convergence criteria
     * @param objFun
     * @return if converge
     */
    private boolean checkThreeConvergenceCriteria(double objFun) {
        boolean converged = true;
                    
        CritChangeType objFunChangeType = this.optimSettings.getObjFunChangeType();
        CritChangeType paramChangeType = this.optimSettings.getParamChangeType();        

        double objFunConverCrit = this.optimSettings.getObjFunConverCrit();
        double paramConverCrit = this.optimSettings.getParamConverCrit();

        double denomIncr = this.optimSettings.getDenomIncr();        
        
        // Store objective change
        this.objFunChangeLastIter = Math.abs(this.objFunPrevIter - this.objFunCur);
        if (objFunChangeType == CritChangeType.Relative) {
            // Relative change is |prev - cur| / |prev|, with denomIncr in place of a zero prev.
            // Example: prev 200 and cur 199 give 0.005.
            double denom = (this.objFunPrevIter == 0.0 ? denomIncr : this.objFunPrevIter);
            this.objFunChangeLastIter /= Math.abs(denom);
        }

        // Check objective function change criterion
        if (converged && this.optimSettings.getObjFunConverCritCheckFlag()) {
            // A criterion counts only when its flag is on and its threshold is positive. Enabled
            // criteria must all pass. If none is enabled, the result stays true.
            if (objFunConverCrit > 0.0) {
                converged = (this.objFunChangeLastIter < objFunConverCrit);
            }
        }
        
        // Store parameter change
        if (paramChangeType == CritChangeType.Absolute) {
        	// Parameter change is always stored, even when the objective criterion has already
        	// failed.
        	this.paramChangeLastIter = MathFun.vNrm1Diff(this.estParams, this.estParamsPrev);
        } else { // relative change
        	this.paramChangeLastIter = MathFun.vMaxRelDiff(this.estParams, this.estParamsPrev, denomIncr);
        }
        
        // Check parameter change criterion
        if (converged && this.optimSettings.getParamConverCritCheckFlag()) {
           if (paramConverCrit > 0.0) {
                // With no parameters, the parameter criterion cannot fail.
                if (this.nEstParams > 0) {
                    converged = (this.paramChangeLastIter < paramConverCrit);
                }
            }
        } 
 
        return converged;
    }
    

    /**
     * @param convertCrit
     * @return MAX_ITERATIONS if the iteration limit is reached, otherwise convertCrit
     */
    private ADMMConverCrit checkForOtherReasonsToStop(ADMMConverCrit convertCrit) {
        int maxIter = this.optimSettings.getMaxIter4LBFGS();
        ADMMConverCrit result = convertCrit;
        
    	// check number of iterations 
        if ((convertCrit == ADMMConverCrit.NOT_ALL) &&
            (this.lastIter >= maxIter)) {
            // The iteration limit applies only when no other stop code has been set.
            result = ADMMConverCrit.MAX_ITERATIONS;
        } 
        
        return result;
    }


    /**
     * 
     * @param grad
     * @return if gradient is valid
     */
    private boolean isValidStats(double[] grad) {
        boolean isValid = true;
        
        for (int i = 0; i < grad.length; i++) {
            // Stops at the first missing or infinite entry. An empty gradient counts as valid.
            if (MissingValue.isMissing(grad[i]) ||
                Double.isInfinite(grad[i]) ||
                Double.isInfinite(-grad[i])
                ) {
                isValid = false;
                break;
            }
        }
        
        return isValid;
    }

}
