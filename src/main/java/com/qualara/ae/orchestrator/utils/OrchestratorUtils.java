package com.qualara.ae.orchestrator.utils;

import com.qualara.utilities.path.Path;

/**
 * Helpers of the engine's orchestration.
 */
public final class OrchestratorUtils {

    private OrchestratorUtils() {
    }

    /**
     * The folder of an execution's temporary files within the context folder.
     */
    public static Path makeFullTempLocation(Path contextPath, String executionId) {
        return contextPath.appendPart(executionId);
    }
}
