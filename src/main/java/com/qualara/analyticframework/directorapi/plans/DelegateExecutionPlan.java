package com.qualara.analyticframework.directorapi.plans;

import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;

/**
 * Runs another director, named by module id and director id, with the given parameters and input
 * containers over the same input data.
 */
public interface DelegateExecutionPlan extends ExecutionPlan {
    String getModuleId();

    String getDirectorId();

    Parameters getParameters();

    ContainerChannel getInputContainers();
}
