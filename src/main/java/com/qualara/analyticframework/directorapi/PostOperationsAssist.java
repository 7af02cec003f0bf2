package com.qualara.analyticframework.directorapi;

/**
 * A director that tells whether operations following it may run in the same pass over the data
 * as its current plan.
 */
public interface PostOperationsAssist {
    boolean canPiggyback();
}
