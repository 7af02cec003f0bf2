package com.qualara.ae.restprojectapi;

import com.qualara.ae.rest.executor.RequestExecutor;

import java.util.ArrayList;
import java.util.List;

/**
 * The request executors of the project REST API. None of them is part of this program yet, so
 * the list is empty.
 */
public final class RestProjectExecutors {

    private RestProjectExecutors() {
    }

    public static List<RequestExecutor> getExecutors() {
        return new ArrayList<RequestExecutor>();
    }
}
