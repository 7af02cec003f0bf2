package com.qualara.ac.descriptives.base;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;

/**
 * The map-reduce plan of a descriptives job: the map stream runs the descriptives_mapper
 * component and the reduce stream the descriptives_reducer component, each as component "0" fed
 * by the application, both with the job's parameters ("mrJob" names the job). The numbers of
 * mappers and reducers are left to the framework unless a subclass says otherwise.
 */
public class DEPlan implements DataParallelPlan, JobDimension {

    public static final String MODULE_ID = "descriptives";
    public static final String MAPPER_ID = "descriptives_mapper";
    public static final String REDUCER_ID = "descriptives_reducer";

    protected MutableParameters parameters;

    public String copyright() {
        return "Copyright Acme Software 2011";
    }

    public DEPlan(MutableParameters pars) {
        this.parameters = pars;
    }

    public MutableParameters getParameters() {
        return parameters;
    }

    @Override
    public ExecutionStream getMapStream() {
        return stream(MAPPER_ID);
    }

    @Override
    public ExecutionStream getReduceStream() {
        return stream(REDUCER_ID);
    }

    private ExecutionStream stream(String componentId) {
        ExecutionStream.Builder builder = new ExecutionStream.Builder();
        builder.setComponents(new Components(new StreamComponent[] {
                ComponentUtils.createStreamComponent("0", componentId, MODULE_ID, parameters) }));
        builder.setDataConnections(new DataConnections().connect("0", DataConnections.APPLICATION));
        return builder.build();
    }

    @Override
    public Integer getNumMappersHint() {
        return null;
    }

    @Override
    public Integer getNumReducersHint() {
        return null;
    }
}
