package com.qualara.ac.sdp.base;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;

/**
 * The map-reduce plan of an SDP job: the map stream runs the given mapper component of module
 * "sdp" and the reduce stream the given reducer component, each as component "0" fed by the
 * application, both with the job's parameters ("mrJobType" names the job). The numbers of mappers
 * and reducers are left to the framework unless a subclass says otherwise.
 */
public class SDPPlan implements DataParallelPlan, JobDimension {

    public static final String MODULE_ID = "sdp";

    protected MutableParameters parameters;
    protected final String mapperId;
    protected final String reducerId;

    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }

    public SDPPlan(MutableParameters pars, String mapperId, String reducerId) {
        this.parameters = pars;
        this.mapperId = mapperId;
        this.reducerId = reducerId;
    }

    public MutableParameters getParameters() {
        return parameters;
    }

    @Override
    public ExecutionStream getMapStream() {
        return stream(mapperId);
    }

    @Override
    public ExecutionStream getReduceStream() {
        return stream(reducerId);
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
