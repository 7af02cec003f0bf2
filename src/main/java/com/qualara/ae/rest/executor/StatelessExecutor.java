package com.qualara.ae.rest.executor;

/**
 * Marks a request executor that keeps no state between requests, so one instance may answer
 * them all (its newInstance may give itself).
 */
public interface StatelessExecutor {
}
