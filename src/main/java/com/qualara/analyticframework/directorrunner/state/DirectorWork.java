package com.qualara.analyticframework.directorrunner.state;

import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.directorapi.ExecutionDirector;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.path.Path;

import java.util.ArrayList;
import java.util.List;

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
    private final List<RecordChannel> moreInputData = new ArrayList<RecordChannel>();
    private DataModel inputDataModel;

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
        return described(inputData);
    }

    /**
     * Every input record channel in order: the one given to the constructor, then those added
     * with addInputData. Plans that read several inputs (a union) read them all; the others read
     * getInputData().
     */
    public List<RecordChannel> getInputDataChannels() {
        List<RecordChannel> all = new ArrayList<RecordChannel>();
        if (inputData != null)
            all.add(described(inputData));
        for (RecordChannel c : moreInputData)
            all.add(described(c));
        return all;
    }

    /**
     * Adds a further input record channel (a further branch of the input).
     */
    public void addInputData(RecordChannel channel) {
        if (channel != null)
            moreInputData.add(channel);
    }

    /**
     * A data model that describes the input records in place of the channels' own ones (the
     * parameters described the fields); null keeps the channels' models.
     */
    public void setInputDataModel(DataModel dataModel) {
        this.inputDataModel = dataModel;
    }

    public DataModel getInputDataModel() {
        return inputDataModel;
    }

    private RecordChannel described(final RecordChannel channel) {
        if (channel == null || inputDataModel == null)
            return channel;
        return new RecordChannel() {
            @Override
            public String getName() {
                return channel.getName();
            }

            @Override
            public DataModel getDataModel() {
                return inputDataModel;
            }

            @Override
            public RecordIterator getRecordIterator() {
                return channel.getRecordIterator();
            }
        };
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
