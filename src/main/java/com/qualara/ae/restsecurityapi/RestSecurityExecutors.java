/*
 * Builds the security REST API's executor list, with the realm list executor as its only entry.
 */
package com.qualara.ae.restsecurityapi;

import com.qualara.ae.rest.executor.RequestExecutor;
import com.qualara.ae.restsecurityapi.executors.GetRealmList;

import java.util.ArrayList;
import java.util.List;

/**
 * The request executors of the security REST API.
 */
public final class RestSecurityExecutors {

    private RestSecurityExecutors() {
    }

    public static List<RequestExecutor> getExecutors() {
        List<RequestExecutor> executors = new ArrayList<RequestExecutor>();
        // The list holds what newInstance returns, not the object the constructor built.
        executors.add(new GetRealmList().newInstance());
        return executors;
    }
}
