package com.qualara.ae.restcontainerapi;

import com.qualara.ae.rest.executor.RequestExecutor;

import java.util.ArrayList;
import java.util.List;

/**
 * The request executors of the container REST API. None of them is part of this program yet, so
 * the list is empty.
 */
public final class RestContainerExecutors {

    private RestContainerExecutors() {
    }

    public static List<RequestExecutor> getExecutors() {
        return new ArrayList<RequestExecutor>();
    }
}
