package com.qualara.ac.generalizedlinear.optimizer;

import com.qualara.ac.acmath.optimizer.common.BaseOptAccumStats;
import com.qualara.ac.acmath.optimizer.common.ConverCrit;
import com.qualara.ac.acmath.optimizer.common.OptimSettings;
import com.qualara.ac.acmath.optimizer.common.PassiveOptimizer;
import com.qualara.ac.acmath.optimizer.newton.UCPassiveOptimizer;
import com.qualara.ac.acregres.DistributionType;
import com.qualara.math.MissingValue;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.statistics.MathFun;

public class GLEOptimizer 
    extends UCPassiveOptimizer
{
    
    /**
     * This tolerance is passed to the modified Cholesky decomposition and is also the threshold
     * for g' H^(-1) g in checkForConvergence.
     */
    final double hessianTol = 1.0e-4;
    // It is used to decide whether the data set is one dependent for binary
    // distribution
    boolean isSingleDepForBin = false;
    // Distribution type of the model
    DistributionType distType = null;
    // Fit the null model which just has an intercept or lack an intercept
    boolean isNullInterceptOnly = false;
    
    boolean isNonNeg = false;
    
    // Whether include the intercept
    boolean isUseIntercept = true;
    /**
     * Work array of nEstParams entries passed to daxpyWCon on every parameter update. Only the
     * constructor that takes OptimSettings allocates it.
     */
    protected int[] nonNegAdjInds = null;
    
    /**
     * Constructor
     * @param nEstParams
     * @param isSingleDepForBin
     * @param isNullInterceptOnly 
     * @param distType
     */
    public GLEOptimizer(int nEstParams, boolean isSingleDepForBin, 
                        boolean isNullInterceptOnly, DistributionType distType)
    {
        super(nEstParams);
        this.isSingleDepForBin = isSingleDepForBin;
        this.distType = distType;
        this.isNullInterceptOnly = isNullInterceptOnly;
    }

    public GLEOptimizer(int nEstParams,
                        OptimSettings optimSettings, 
                        boolean isSingleDepForBin, 
                        boolean isNullInterceptOnly, 
                        DistributionType distType,
                        boolean isNonNeg,
                        boolean isUseIntercept
                        )
    {
    	super(nEstParams, optimSettings);
    	this.isSingleDepForBin = isSingleDepForBin;
    	this.distType = distType;
    	this.isNullInterceptOnly = isNullInterceptOnly;
    	this.isNonNeg = isNonNeg;
    	this.isUseIntercept = isUseIntercept;
    	nonNegAdjInds = new int[nEstParams];
    }
    
    /**
     * The criterion to declare full convergence is a little different in this GLE regression
     * case. First is to check if separation occurs when the dependent variables are binary, ordinal
     * or nominal, otherwise, this convergence criterion is equivalent to that declared in the
     * base class. 
     * @param accumStats : the accumulated statistics
     * @return ConverCrit : return the specific value for convergence reason 
     */
    protected ConverCrit checkForConvergence(BaseOptAccumStats accumStats)
    {
        ConverCrit result = ConverCrit.NOT_ALL;
        
        // If the dependent variables are binary, ordinal or nominal variables, check if
        // the data set is separated.
        if(isSingleDepForBin 
           || distType == DistributionType.NOMINAL
           || distType == DistributionType.ORDINAL)
        {
            // Any result other than NOT_ALL from the separation check is returned at once, without
            // the base-class checks.
            result = checkForSeparation(accumStats);
            if(result != ConverCrit.NOT_ALL)
            {
                return result;
            }
        }
        // Judging by the base class method
        boolean converged = checkThreeConvergence(accumStats.getObjFun());
        if(converged && optimSettings.getHessianConverCrit() <= 0.0)
        {
            // Compute g' H^(-1) g and check s_H
            double sHs = hessianGI.computeVSV(gradientCur);
            if(sHs > hessianTol)
            {
                result = ConverCrit.ALL_BUTHESSCONV;
            }
        }
        if(converged)
        {
            if(result != ConverCrit.ALL_BUTHESSCONV)
            {
                result = ConverCrit.ALL_CONVERGED;
            }
        } else {
            // Other reasons why stops the process, such as error or degeneration
            result = checkOtherReasonStop(result);
        }
        
        return result;
    }

    /**
     * Calculate new estimation parameters.
     * @param coef : the step len by which the estimation parameters move, 
     * separately adjust the constant coefficient and feature coeffients 
     * for non-negative constraint.
     */
    private void calculateNewEstimationParameters(double coef)
    {
    	// The call updates estParams in place from estParamsChg scaled by coef, applying isNonNeg
    	// and isUseIntercept through nonNegAdjInds.
    	OptimizerUtils.daxpyWCon(nEstParams, 
            coef, 
            estParamsChg, 
            estParams, 
            this.nonNegAdjInds, 
            isNonNeg, 
            isUseIntercept
         );
    }
    
    /**
     * Handles the case when the state is the inner loop of Newton optimization,
     * specific to the step halving.
     * @param accumStats
     * @return The new state of the optimizer passed back to the calling function.
     */
    private PassiveOptimizer.OptimState handleInnerLoopForStepHalving(BaseOptAccumStats accumStats, boolean havePhi)
    {
        // A value of -1 means that no step-halving value improved on objFunPrevInner.
        int firstBetterIndex = -1;
        
        // Get accumulated objective function values by step halving iterations
        if (accumStats.getObjFunSHValues() != null)
        {
        	double[] objFunSHValuesNew = accumStats.getObjFunSHValues();
        	// The values are copied into a new array, so objFunSHValues does not share the stats
        	// object's array.
        	objFunSHValues = new double[objFunSHValuesNew.length];
        	MathFun.dCopy(objFunSHValuesNew,objFunSHValues);
        }
        
        // Scan through the value to find the first better result than the previous
        double preObjFun = this.objFunPrevInner;
        // Trial i uses curCoef / 2^i, rebuilt from estParamsPrev each time. For example, initCoef
        // 1 gives steps 1, 0.5 and 0.25. objFunSHValues needs at least maxStepHalvings + 1
        // entries.
        double[] beta = estParams.clone();
        for (int i = 0; i < this.maxStepHalvings + 1; i++)
        {
        	double curVal = objFunSHValues[i];
        	// minf sets the direction. A tie with the previous value counts as an improvement.
        	if ((minf && curVal <= preObjFun) || (!minf && curVal >= preObjFun))
        	{
        		firstBetterIndex = i;
        		
        		// estParams takes the beta reference directly, not a copy.
        		estParams = beta;
        		objFunPrevInner = preObjFun;
        		break;
        	}
        	
        	// re-calculate with step halving
        	curCoef *= 0.5d;
        	MathFun.dCopy(estParamsPrev,beta);
        	OptimizerUtils.daxpyWCon(nEstParams, 
	            curCoef, 
	            estParamsChg, 
	            beta, 
	            this.nonNegAdjInds, 
	            isNonNeg, 
	            isUseIntercept
	         );
        }
        
        if ((firstBetterIndex>=0) 
        		&& (firstBetterIndex < this.maxStepHalvings + 1))
        {
        	lastStepHalving = firstBetterIndex;
        
        	objFunCur = objFunSHValues[lastStepHalving];
        
        	// Accumulate all information needed at the end of the inner loop before next step
        	// halving iteration
        	setAccumAllStatsIndicator(lastIter);
        
        	// State = after inner loop.
        	return PassiveOptimizer.OptimState.AfterInnerLoop;
        }
        else
        {
        	// This branch mirrors the max-step-halving branch in handleInnerLoop.
        	lastIter++;
        
        	lastStepHalving = this.maxStepHalvings;
        	converCritCode = ConverCrit.MAX_STEPHALVING;
        
        	if( ! this.isNonNeg)
        	{
        		// Under the non-negative constraint, estParams keeps the last tried values instead
        		// of being rolled back to estParamsPrev.
        		MathFun.dCopy(estParamsPrev, estParams);
        	}
        
        	objFunFinal = objFunPrevIter;
        
        	// Compute the generalized inverse of the hessian
        	hessianChol.copyTo(hessianGI);
        	// The generalized inverse is taken from the last Cholesky factor and is used for the
        	// asymptotic covariance.
        	hessianGI.lTInverse();
        
        	accumWeight = accumStats.getAccumWeight();
        
        	return PassiveOptimizer.OptimState.Stopped;
        }
    }
    
    /**
     * Handles the case when the state is the inner loop of Newton optimization.
     * @param accumStats
     * @return The new state of the optimizer passed back to the calling function.
     */
    private PassiveOptimizer.OptimState handleInnerLoop(BaseOptAccumStats accumStats)
    {
        PassiveOptimizer.OptimState retState = PassiveOptimizer.OptimState.Invalid;

        objFunCur = accumStats.getObjFun();
        // A tie with the previous inner value is accepted as an improvement.
        if((minf && objFunCur <= objFunPrevInner)
           || (!minf && objFunCur >= objFunPrevInner))
        {
            // Need the hessian matrix to do modified Cholesky decomposition.
            // So on the next cycle the estimation parameters are pushed out.
            
            // Accumulate all information needed at the end of the inner loop 
            // before next Newton Raphson iteration
            setAccumAllStatsIndicator(lastIter);
            retState = PassiveOptimizer.OptimState.AfterInnerLoop;
        }
        else if(lastStepHalving >= maxStepHalvings)
        {
            // Failed to improve objective function and can't step back any more.
            
            lastIter++;
            
            // The iteration count is advanced before stopping, the same as on the normal
            // after-inner-loop path.
            converCritCode = ConverCrit.MAX_STEPHALVING;
            if(!isNonNeg)
            {
                MathFun.dCopy(estParamsPrev, estParams);
            }
            objFunFinal = objFunPrevIter;
            // A generalized inverse of the hessian matrix is needed for the asymptotic
            // covariance matrix of the estimation parameters.
            hessianChol.copyTo(hessianGI);
            hessianGI.lTInverse();
            // accumWeight is needed to calculate the asymptotic covariance matrix.
            accumWeight = accumStats.getAccumWeight();
            retState = PassiveOptimizer.OptimState.Stopped;
        }
        else
        {
            // Step back
            lastStepHalving++;
            curCoef = curCoef * 0.5d;
            // Restoring from estParamsPrev first keeps halvings from compounding. After three
            // failures from initCoef 1, the step is 0.125 from the previous parameters.
            MathFun.dCopy(estParamsPrev, estParams);
            calculateNewEstimationParameters(curCoef);
            retState = PassiveOptimizer.OptimState.InnerLoop;
        }
        
        return retState;
    }

    /**
     * Initializes the state of the optimizer.
     * @param accumStats
     * @return The new state of the optimizer passed back to the calling function.
     */
    private PassiveOptimizer.OptimState handleInitialized(BaseOptAccumStats accumStats)
    {
        // The first stats pass supplies the full gradient and hessian at the starting parameters.
        lastIter++;
        
        // Started
        // Get the objective function 
        objFunCur = accumStats.getObjFun();
        objFunInit = objFunCur;
        objFunPrevIter = objFunCur;
        // All three previous values start at the initial objective, so the first inner-loop
        // comparison is against the start.
        objFunPrevInner = objFunCur;
        
        // Get the gradient (-g)
        double[] accumGradient = accumStats.getGradient();
                
        MathFun.dCopy(accumGradient, gradientInit);
        MathFun.dCopy(accumGradient, gradientCur);

        // Get the hessian (cross product matrix) and copy it for modified Cholesky decomposition.
        DenseSymMatrix accumHessian = accumStats.getHessian();
        accumHessian.copyTo(hessianChol);

        // Modified Cholesky decomposition
        nZeroPiv = hessianChol.lTChol(compTol, hessianTol, minDiagChol, redunCur, false);
        // redunInit is captured only on the first decomposition, while it is still empty.
        if(redunInit.inSet() == 0)
        {
            redunInit = redunCur.clone();
        }
            
        // Calculate the change to the estimation parameters
        nZeroPiv = hessianChol.lTSubstitute(gradientInit, estParamsChg);

        // Set the current inner loop 
        lastStepHalving = 0;
        // Each outer iteration restarts step halving at the full step.
        curCoef = initCoef;

        // Calculate the new estimation parameters
        calculateNewEstimationParameters(curCoef);

        // Don't need to accumAllStats any more since already have the gradient and
        // Hessian matrix.
        accumStatsIndicator = 0;
        // With allSHValues, the next pass uses indicator 3, and processAccumStats routes InnerLoop
        // to handleInnerLoopForStepHalving.
        if(allSHValues)
        {
        	accumStatsIndicator = 3;
        }
        
        // There is only an intercept or no intercept
        if(isNullInterceptOnly)
        {
            // A model with only an intercept, or with none, stops after this single Newton step
            // and reports the COMPLETE_SEPARATION code.
            converCritCode = ConverCrit.COMPLETE_SEPARATION;
            return PassiveOptimizer.OptimState.Stopped;
        }
        
        // Always go to step halving
        return PassiveOptimizer.OptimState.InnerLoop;
    }

    /**
     * Sets up the state of the optimizer after an inner loop is finished.
     * @param accumStats
     * @return The new state of the optimizer passed back to the calling function.
     */
    private PassiveOptimizer.OptimState handleAfterInnerLoop(BaseOptAccumStats accumStats)
    {
        PassiveOptimizer.OptimState retState = PassiveOptimizer.OptimState.Invalid;
        
        // Log iteration
        lastIter++;

        // An Inner Loop is completed so now use the stats accumulated
        objFunCur = accumStats.getObjFun();
        // g or -g (depend on the differentiation)
        double[] accumGradient = accumStats.getGradient();
        // New or current gradient or -gradient
        MathFun.dCopy(accumGradient, gradientCur);

        DenseSymMatrix accumHessian = accumStats.getHessian();
        accumHessian.copyTo(hessianChol);

        // Cholesky of hessian and get the min diagonal to do convergence checks.
        int nParam = gradientCur.length;
        // The diagonal is read and checked before factoring, and is then passed to lTChol.
        double[] diag = new double[nParam];
        hessianChol.getNCheckDiagonalOld(diag, compTol, 1d);
        hessianChol.lTChol(diag, compTol, redunCur, false);

        // This finds the smallest positive diagonal of the packed lower-triangular factor. Zero
        // pivots are ignored.
        minDiagChol[0] = Double.MAX_VALUE;
        int iDiag = 0;
        for(int i = 0; i < nParam; i++)
        {
            double diagElm = hessianChol.getMatrix()[iDiag];
            if(diagElm > 0.0 && diagElm < minDiagChol[0])
            {
                minDiagChol[0] = diagElm;
            }
            // Diagonal i of packed lower storage sits at index i(i+3)/2, so indices step 0, 2, 5,
            // 9.
            iDiag += i + 2;
        }

        // If no diagonal entry is positive, the minimum is recorded as missing.
        if( minDiagChol[0] == Double.MAX_VALUE )
        {
            minDiagChol[0] = MissingValue.getMissing();
        }

        // Convergence checks
        if(converCritCode == ConverCrit.NOT_ALL)
        {
            // Calculate the generalized inverse of the hessian matrix for
            // the asymptotic covariance matrix
            hessianChol.copyTo(hessianGI);
            // hessianGI must be refreshed before checkForConvergence, because that method reads it
            // for g' H^(-1) g.
            hessianGI.lTInverse();
            converCritCode = checkForConvergence(accumStats);
        }

        if(converCritCode == ConverCrit.NOT_ALL)
        {
            // Still not converged or degenerated. Prepare for the next iteration
            objFunPrevIter = objFunCur;
            // The accepted parameters are saved so that step halving in the next inner loop can
            // restore them.
            MathFun.dCopy(estParams, estParamsPrev);
            // calculate the change 
            nZeroPiv = hessianChol.lTSubstitute(gradientCur, estParamsChg);
            lastStepHalving = 0;
            curCoef = initCoef;
            objFunPrevInner = objFunCur;

            // Calculate the new estimation parameters
            calculateNewEstimationParameters(curCoef);
            // Don't need to accumAllStats any more
            accumStatsIndicator = 0;
            if(allSHValues)
            {
            	accumStatsIndicator = 3;
            }
             
            retState = PassiveOptimizer.OptimState.InnerLoop;
        }
        else
        {
            // Converged or degenerated.
            // accumWeight is needed to calculate the asymptotic covariance matrix
            accumWeight = accumStats.getAccumWeight();
            // On a converged or degenerate stop, the final objective is the current one, not
            // objFunPrevIter.
            objFunFinal = objFunCur;
            retState = PassiveOptimizer.OptimState.Stopped;
        }
        return retState;
    }
    
    /**
     * Moves the optimizer forward.
     * @return - true if optimization is stopped, otherwise false.
     */
    public boolean processAccumStats(BaseOptAccumStats accumStats, boolean havePhi)
    {
        // Invalid is terminal. Uninitialized turns into Invalid, and Stopped is left unchanged, so
        // the method keeps returning true.
        if(optimState != PassiveOptimizer.OptimState.Invalid)
        {
            if(optimState == PassiveOptimizer.OptimState.Uninitialized)
            {
                // Error, shouldn't be in this state
                optimState = PassiveOptimizer.OptimState.Invalid;
            } 
            else if(optimState == PassiveOptimizer.OptimState.Initialized)
            {
                optimState = handleInitialized(accumStats);
            }
            else if(optimState == PassiveOptimizer.OptimState.InnerLoop)
            {
            	if (allSHValues)
            	{
            		optimState = handleInnerLoopForStepHalving(accumStats,havePhi);
            	}
            	else
            	{
            		optimState = handleInnerLoop(accumStats);
            	}
                
            }
            else if(optimState == PassiveOptimizer.OptimState.AfterInnerLoop)
            {
                optimState = handleAfterInnerLoop(accumStats);
            }
        }
        
        return (optimState == PassiveOptimizer.OptimState.Stopped);
    }
}
