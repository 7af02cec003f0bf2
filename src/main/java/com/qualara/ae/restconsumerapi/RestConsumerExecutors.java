package com.qualara.ae.restconsumerapi;

import com.qualara.ae.rest.executor.RequestExecutor;

import java.util.ArrayList;
import java.util.List;

/**
 * The request executors of the consumer REST API. None of them is part of this program yet, so
 * the list is empty.
 */
public final class RestConsumerExecutors {

    private RestConsumerExecutors() {
    }

    public static List<RequestExecutor> getExecutors() {
        return new ArrayList<RequestExecutor>();
    }
}
