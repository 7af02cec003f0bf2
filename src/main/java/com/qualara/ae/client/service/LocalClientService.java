package com.qualara.ae.client.service;

import com.qualara.ae.client.ApiStub;
import com.qualara.ae.security.User;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The engine's API for callers in the same process: the executions running here are started,
 * canceled and ended through it, and clients ask it their state.
 */
public class LocalClientService {

    private final Map<String, Boolean> executions = new ConcurrentHashMap<String, Boolean>();

    public ApiStub getClient(User user, Locale locale) {
        return new ApiStub(user, locale, executions);
    }

    public void started(String executionId) {
        executions.put(executionId, Boolean.FALSE);
    }

    public void cancel(String executionId) {
        executions.replace(executionId, Boolean.TRUE);
    }

    public void ended(String executionId) {
        executions.remove(executionId);
    }
}
