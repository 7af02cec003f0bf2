package com.qualara.ae.restdatasourceapi;

import com.qualara.ae.rest.executor.RequestExecutor;

import java.util.ArrayList;
import java.util.List;

/**
 * The request executors of the data source REST API. None of them is part of this program yet, so
 * the list is empty.
 */
public final class RestDatasourceApiExecutors {

    private RestDatasourceApiExecutors() {
    }

    public static List<RequestExecutor> getExecutors() {
        return new ArrayList<RequestExecutor>();
    }
}
