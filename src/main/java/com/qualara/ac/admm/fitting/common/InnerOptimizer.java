package com.qualara.ac.admm.fitting.common;

import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.statistics.CCBitSet;

/**
 * This is the interface for inner optimizer.
 */
public interface InnerOptimizer {

    /**
     * States of the inner optimizer.
     */
    public static enum OptimState {

        Uninitialized,

        Initialized,

        LineSearchLoop,

        AfterLineSearchLoop,

        Stopped,

        Invalid,
    }

    /**
     * Initialization of the machine state.
     *
     * @param estParams The initial values for estimated parameters.
     *
     * @return True if the state machine has been appropriately initialized, false otherwise.
     */
    public boolean initialize(double[] estParams);

    /**
     * Get indicator for data accumulation.
     * Used by the Mapper when requesting data from the Data Storage.
     * @return the kind of statistics to accumulate next.
     */
    public BaseOptAccumStats.AccumStatsIndicator getAccumStatsIndicator();

    /**
     * Process Accumulated Statistics (objective function, gradient, hessian) according to the current state.
     * Requires a BaseOptAccumStats object.
     */
    public OptimState processAccumStats(BaseOptAccumStats accumStats);

    public boolean finished();

    public int getNIterations();

    public ADMMConverCrit getStopReason();

    public DenseSymMatrix getHessianGI();

    public double[] getEstParams();

    public double getObjFunFinal();
    
    public int[] getNonNegIndices();

    /**
     * The mapper sends this set to the client only while the state is Initialized; afterwards it
     * sends getRedunCur().
     */
    public void setRedunInit(CCBitSet redun);
    
    public CCBitSet getRedunInit();
    
    public CCBitSet getRedunCur();
    
    /**
     * The mapper keeps requesting and processing statistics until this returns Stopped.
     */
    public OptimState getState();
    
    /**
     * The mapper sends this to the client as the "direction" list.
     */
    public double[] getEstParamsChange();
    
	/**
	 * Set vector u and vector z
	 * @param u
	 * @param z
	 */
	public boolean setForRegularization(double[] u, double[] z);
}
