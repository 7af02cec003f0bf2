package com.qualara.ae.restfileapi;

import com.qualara.ae.rest.executor.RequestExecutor;

import java.util.ArrayList;
import java.util.List;

/**
 * The request executors of the file REST API. None of them is part of this program yet, so
 * the list is empty.
 */
public final class RestFileExecutors {

    private RestFileExecutors() {
    }

    public static List<RequestExecutor> getExecutors() {
        return new ArrayList<RequestExecutor>();
    }
}
