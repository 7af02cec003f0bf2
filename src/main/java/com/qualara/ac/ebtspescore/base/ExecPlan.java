/*
 * Describes the single map-reduce job of pattern scoring to the framework. Each stream holds one
 * component that gets this run's parameters and the model container. The reduce side also receives
 * the RedSharedData under the channel name the reducer component looks for. Sort and secondary
 * sort keys come from OutputFactory, and the hints leave the mapper count to the framework while
 * asking for one reducer.
 */
package com.qualara.ac.ebtspescore.base;

import com.qualara.ac.acbase.ACMapReduceUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.ebtspescore.mr.OutputFactory;
import com.qualara.ac.ebtspescore.mr.RedSharedData;
import com.qualara.ac.ebtspescore.setting.Setting;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.ContainerConnections;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;
import com.qualara.analyticframework.directorapi.plans.mixins.ReducerSharedData;
import com.qualara.analyticframework.directorapi.plans.mixins.SortSpec;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;
import java.util.Set;

/**
 * The plan of pattern scoring: the scoring mapper passes on the records with all event fields,
 * they are grouped by entity and ordered by time, and one scoring reducer finds the patterns of
 * each entity. Both read the model from the input container.
 */
public class ExecPlan implements DataParallelPlan, ReducerSharedData, SortSpec, JobDimension {
    /**
     * These ids must equal the ones in the reducer component's descriptor. The mapper's id,
     * score_mapper, is given directly in getMapStream.
     */
    private static final String MODULE_ID = "ebtspe";
    private static final String REDUCER_ID = "score_reducer";

    private final Parameters parameters;
    private final Setting setting;
    private final VarList varList;
    private final ContainerChannel inputContainer;
    private final RedSharedData redSharedData;

    public ExecPlan(Parameters parameters, Setting setting, VarList varList, ContainerChannel inputContainer,
            RedSharedData redSharedData) {
        this.parameters = parameters;
        this.setting = setting;
        this.varList = varList;
        this.inputContainer = inputContainer;
        this.redSharedData = redSharedData;
    }

    /**
     * Builds a stream of one component with local id 0, with its data and container inputs both
     * connected to the application. It then maps the application's input container to id 0, so the
     * component receives the model. The initializer block sets fields of an anonymous
     * StreamComponent, and ExecPlan.this.parameters is needed because the component's own
     * parameters field hides the plan's.
     */
    private ExecutionStream stream(String name, final String component) {
        ExecutionStream stream = new ExecutionStream(name, new Components(new StreamComponent() {
            {
                this.id = "0";
                this.componentId = component;
                this.moduleId = MODULE_ID;
                this.parameters = ExecPlan.this.parameters;
            }
        }), new DataConnections().connect("0", DataConnections.APPLICATION),
                new ContainerConnections().connect("0", DataConnections.APPLICATION));
        return new ExecutionStream.Builder(stream).setApplicationInputContainers(
                new IdMapping<ContainerChannel>().mapId("0", inputContainer)).build();
    }

    @Override
    public ExecutionStream getMapStream() {
        return stream("MAP", "score_mapper");
    }

    @Override
    public ExecutionStream getReduceStream() {
        return stream("REDUCE", REDUCER_ID);
    }

    @Override
    public Tuple2<String, InputStream> getReducerSharedData() {
        // The channel name must match the one the reducer component checks in setInputData.
        return ACMapReduceUtils.generateSharedData("redSharedDataChannel", redSharedData);
    }

    @Override
    public ComponentId getReducerTargetComponent() {
        // Sends the shared data to the reducer component, using the same module and component ids
        // as the reduce stream.
        return new ComponentId() {
            @Override
            public String getModuleId() {
                return MODULE_ID;
            }

            @Override
            public String getComponentId() {
                return REDUCER_ID;
            }
        };
    }

    @Override
    public Set<Tuple2<String, SortSpec.Direction>> getSortingFields() {
        // Both the sort keys and the secondary keys are taken from OutputFactory using the same
        // VarList and setting.
        return OutputFactory.getSortingFields(varList, setting);
    }

    @Override
    public Set<Tuple2<String, SortSpec.Direction>> getSecondarySortingFields() {
        return OutputFactory.getSecondSortingFields(varList, setting);
    }

    @Override
    public Integer getNumMappersHint() {
        // Null gives no mapper hint, leaving the count to the framework.
        return null;
    }

    @Override
    public Integer getNumReducersHint() {
        // Asks for one reducer, so every entity's records are meant to reach a single reducer
        // instance.
        return 1;
    }
}
