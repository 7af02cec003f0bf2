package com.qualara.ae.client.meta;

/**
 * The state of an execution as the client API reports it.
 */
public class ExecutionStatus {

    private final String executionId;
    private final boolean canceled;

    public ExecutionStatus(String executionId, boolean canceled) {
        this.executionId = executionId;
        this.canceled = canceled;
    }

    public String getExecutionId() {
        return executionId;
    }

    public boolean isCanceled() {
        return canceled;
    }
}
