package com.qualara.ac.acmath.optimizer.linesearch;

/**
 * A line search: finds an acceptable step length along a search direction from the objective
 * function values and gradients that the caller evaluates at the step lengths it proposes. The
 * caller drives it as a state machine: {@link #setup}, {@link #initialize} at the start point,
 * then {@link #doNextIter} with the values at {@link #getStepLength()} until the state is no
 * longer {@link LineSearchState#LineSearchLoop}.
 */
public interface LineSearch {

    /**
     * States of a line search.
     */
    public static enum LineSearchState {
        /** not usable (not set up, or the last values were missing) */
        Invalid,
        /** parameters set, waiting for the start point */
        Setup,
        /** start point known, waiting for the values at the first step length */
        Initialized,
        /** a new step length is proposed; evaluate there and call doNextIter again */
        LineSearchLoop,
        /** the current step length satisfies the termination rule */
        Completed,
        /** the iteration limit was reached before the termination rule was satisfied */
        MaxIterReached
    }

    /**
     * Sets the parameters of the search.
     *
     * @return the state after setup
     */
    LineSearchState setup(int maxIter, int nEstParams, LineSearchMethod method, LineSearchTermRule termRule,
            boolean allSHSteps, double stepLengthInit, double lineSearchTau, double compTol);

    /**
     * Starts a search at the point with objective function value objFun and gradient gradient,
     * along searchDir, with step lengths bounded by lBound and uBound.
     *
     * @return the state after initializing
     */
    LineSearchState initialize(double objFun, double[] gradient, double[] searchDir, double lBound, double uBound);

    /**
     * Same as {@link #initialize(double, double[], double[], double, double)} with a new first
     * step length.
     */
    LineSearchState initialize(double objFun, double[] gradient, double[] searchDir, double lBound, double uBound,
            double stepLengthInit);

    /**
     * Takes the objective function value and gradient at the current step length.
     *
     * @return the new state
     */
    LineSearchState doNextIter(double objFun, double[] gradient);

    /** @return the current (proposed or accepted) step length */
    double getStepLength();

    /** @return the number of iterations done */
    int getNIteratons();

    /** @return the current state */
    LineSearchState getState();
}
