package com.qualara.analyticframework.directorrunner.state;

import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.directorapi.ExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.utilities.path.Path;

/**
 * One director run: which director, on which input records and containers, with which
 * parameters, where it may keep intermediate files, and the plan it is running now.
 */
public class DirectorWork {
    private final String moduleId;
    private final String directorId;
    private final Parameters parameters;
    private final RecordChannel inputData;
    private final ContainerChannel inputContainers;
    private final Path contextPath;
    private ExecutionDirector director;
    private ExecutionPlan executionPlan;

    public DirectorWork(String moduleId, String directorId, Parameters parameters, RecordChannel inputData,
            ContainerChannel inputContainers, Path contextPath) {
        this.moduleId = moduleId;
        this.directorId = directorId;
        this.parameters = parameters;
        this.inputData = inputData;
        this.inputContainers = inputContainers;
        this.contextPath = contextPath;
    }

    public String getModuleId() {
        return moduleId;
    }

    public String getDirectorId() {
        return directorId;
    }

    public Parameters getParameters() {
        return parameters;
    }

    /**
     * The input records; each getRecordIterator() call reads them from the start.
     */
    public RecordChannel getInputData() {
        return inputData;
    }

    public ContainerChannel getInputContainers() {
        return inputContainers;
    }

    public Path getContextPath() {
        return contextPath;
    }

    public ExecutionDirector getDirector() {
        return director;
    }

    public void setDirector(ExecutionDirector director) {
        this.director = director;
    }

    public ExecutionPlan getExecutionPlan() {
        return executionPlan;
    }

    public void setExecutionPlan(ExecutionPlan executionPlan) {
        this.executionPlan = executionPlan;
    }
}
