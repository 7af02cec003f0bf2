package com.qualara.ae.orchestrator.history;

import java.util.List;
import java.util.Properties;

/**
 * Keeps the history of the engine's executions: for each execution id a record of properties
 * (job name, user, state, start and end time ...).
 */
public interface HistoryStore {

    /**
     * Keeps the record of the execution, replacing an earlier one.
     */
    void put(String executionId, Properties record);

    /**
     * @return the record of the execution, or null
     */
    Properties get(String executionId);

    /**
     * @return the ids of all kept executions, the least recently kept first
     */
    List<String> list();

    /**
     * @return when the execution's record was last kept, millis since 1970, or -1 when there is
     *         none
     */
    long getLastModified(String executionId);

    /**
     * Deletes the execution's record.
     *
     * @return true when it was there and is gone
     */
    boolean delete(String executionId);
}
