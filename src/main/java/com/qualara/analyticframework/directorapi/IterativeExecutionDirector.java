package com.qualara.analyticframework.directorapi;

/**
 * A director whose plan runs repeatedly: after each postAnalyze the framework asks finished(),
 * and otherwise asks for the next plan.
 */
public interface IterativeExecutionDirector extends ExecutionDirector {
    boolean finished();

    /**
     * An estimate of the number of iterations, for progress reporting.
     */
    int getNumIterationsHint();
}
