package com.qualara.ae.restanalyticapi;

import com.qualara.ae.rest.executor.RequestExecutor;

import java.util.ArrayList;
import java.util.List;

/**
 * The request executors of the analytic (execution) REST API. None of them is part of this program yet, so
 * the list is empty.
 */
public final class RestExecutors {

    private RestExecutors() {
    }

    public static List<RequestExecutor> getExecutors() {
        return new ArrayList<RequestExecutor>();
    }
}
