package com.qualara.ae.restservermanagementapi;

import com.qualara.ae.rest.executor.RequestExecutor;

import java.util.ArrayList;
import java.util.List;

/**
 * The request executors of the server management REST API. None of them is part of this program yet, so
 * the list is empty.
 */
public final class RestServerManagementExecutors {

    private RestServerManagementExecutors() {
    }

    public static List<RequestExecutor> getExecutors() {
        return new ArrayList<RequestExecutor>();
    }
}
