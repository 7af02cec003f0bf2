package com.qualara.ae.client;

import com.qualara.ae.client.exception.ApiException;
import com.qualara.ae.client.meta.ExecutionStatus;

import java.util.Map;

/**
 * The analytic part of the client API: the state of the executions of this engine (known by
 * execution id, canceled or not).
 */
public class AnalyticApi {

    private final Map<String, Boolean> executions;

    AnalyticApi(Map<String, Boolean> executions) {
        this.executions = executions;
    }

    /**
     * @throws ApiException when no execution has the id
     */
    public ExecutionStatus getExecutionStatus(String executionId) throws ApiException {
        Boolean canceled = executionId == null ? null : executions.get(executionId);
        if (canceled == null)
            throw new ApiException("No execution " + executionId);
        return new ExecutionStatus(executionId, canceled);
    }
}
