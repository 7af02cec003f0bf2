/*
 * Builds the single map-reduce pass that the framework runs for one job. getMapStream and
 * getReduceStream each wrap one component of this module, give it the job parameters and connect
 * its output to the application. The mapper and reducer shared data go out through two distinct
 * channels and reach the components named by getMapperTargetComponent and
 * getReducerTargetComponent. Grouping and ordering come from OutputFactory, computed from the same
 * setting and varList. setProperties is the one method that changes state, and it changes the
 * caller's list rather than the plan.
 */
package com.qualara.ac.ebtspe.base;

import com.qualara.ac.acbase.ACMapReduceUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.ebtspe.mr.mapper.OutputFactory;
import com.qualara.ac.ebtspe.setting.Setting;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.JobAware;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;
import com.qualara.analyticframework.directorapi.plans.mixins.MapperSharedData;
import com.qualara.analyticframework.directorapi.plans.mixins.ReducerSharedData;
import com.qualara.analyticframework.directorapi.plans.mixins.SortSpec;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * The plan of one pass: the EBTSPE mapper passes on the valid records of the fields the job
 * needs, they are grouped and ordered as the job needs (OutputFactory), and one EBTSPE reducer
 * works the job out over all groups. Both get the share data of the job.
 */
public class ExecPlan implements DataParallelPlan, MapperSharedData, ReducerSharedData, SortSpec, JobDimension,
        JobAware {
    private final Parameters parameters;
    private final Setting setting;
    private final VarList varList;
    /**
     * Serialized into the mapper channel only; the reducer gets jobShareDataReducer through its
     * own channel, so the two may hold different data.
     */
    private final JobShareData jobShareDataMapper;
    private final JobShareData jobShareDataReducer;
    /** Receives the reduce capacity the engine reports. */
    private final List<Integer> maxReducerCapability;

    public ExecPlan(Parameters parameters, Setting setting, VarList varList, JobShareData jobShareDataMapper,
            JobShareData jobShareDataReducer, List<Integer> maxReducerCapability) {
        this.parameters = parameters;
        this.setting = setting;
        this.varList = varList;
        this.jobShareDataMapper = jobShareDataMapper;
        this.jobShareDataReducer = jobShareDataReducer;
        // The list is kept by reference, so whatever setProperties writes into it is seen by the
        // code that built the plan.
        this.maxReducerCapability = maxReducerCapability;
    }

    private ExecutionStream stream(String name, final String component) {
        // The double-brace block subclasses StreamComponent and sets its fields. Inside it, a bare
        // parameters would name the component's own field, which is why ExecPlan.this.parameters
        // is used to pass the plan's parameters.
        return new ExecutionStream(name, new Components(new StreamComponent() {
            {
                this.id = "0";
                this.componentId = component;
                this.moduleId = Constant.MODULE_ID;
                this.parameters = ExecPlan.this.parameters;
            }
        }), new DataConnections().connect("0", DataConnections.APPLICATION), null);
    }

    private static ComponentId target(final String componentId) {
        // Each call makes a new ComponentId that answers with this module and the given component
        // id.
        return new ComponentId() {
            @Override
            public String getModuleId() {
                return Constant.MODULE_ID;
            }

            @Override
            public String getComponentId() {
                return componentId;
            }
        };
    }

    @Override
    public ExecutionStream getMapStream() {
        return stream("MAP", Constant.MAPPER_COMPONENT_ID);
    }

    @Override
    public ExecutionStream getReduceStream() {
        return stream("REDUCE", Constant.REDUCER_COMPONENT_ID);
    }

    @Override
    public Tuple2<String, InputStream> getMapperSharedData() {
        // The channel names differ for mapper and reducer, so each side receives only its own
        // share data.
        return ACMapReduceUtils.generateSharedData("mapSharedDataChannel", jobShareDataMapper);
    }

    @Override
    public ComponentId getMapperTargetComponent() {
        return target(Constant.MAPPER_COMPONENT_ID);
    }

    @Override
    public Tuple2<String, InputStream> getReducerSharedData() {
        return ACMapReduceUtils.generateSharedData("redSharedDataChannel", jobShareDataReducer);
    }

    @Override
    public ComponentId getReducerTargetComponent() {
        return target(Constant.REDUCER_COMPONENT_ID);
    }

    @Override
    public Set<Tuple2<String, SortSpec.Direction>> getSortingFields() {
        return OutputFactory.getSortingFields(setting, varList);
    }

    @Override
    public Set<Tuple2<String, SortSpec.Direction>> getSecondarySortingFields() {
        return OutputFactory.getSecondarySortingFields(setting, varList);
    }

    @Override
    public Integer getNumMappersHint() {
        // Null gives no hint and leaves the number of mappers to the framework.
        return null;
    }

    /**
     * One reducer: the patterns of a level are counted over all entities at once.
     */
    @Override
    public Integer getNumReducersHint() {
        return 1;
    }

    @Override
    public void setProperties(Properties properties) {
        // With no properties, or no value from getIntProperty, the list keeps what it held before.
        Integer capacity = properties == null ? null
                : ACMapReduceUtils.getIntProperty("max.reduce.parallel.tasks", properties);
        if (capacity != null) {
            // Cleared first so the list holds just the latest reported value: a report of 8 leaves
            // it as [8], whatever it held.
            maxReducerCapability.clear();
            maxReducerCapability.add(capacity);
        }
    }
}
