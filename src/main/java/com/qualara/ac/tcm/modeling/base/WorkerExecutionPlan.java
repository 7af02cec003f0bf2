/*
 * Describes a data-parallel job that runs the tcm worker_mapper and then, except for
 * DataPreparationMR jobs, the tcm worker_reducer. Each stream has one component with id "0",
 * connected to the application and bound to the same container channel. Shared data for mappers
 * and reducers is published on named channels. The reducer channel is called redSharedDataChannel,
 * the name TCMWorkerReduceComponent.buildModel checks for when it reads its VarList. The plan asks
 * for exactly one reducer and gives no mapper hint.
 */
package com.qualara.ac.tcm.modeling.base;

import com.qualara.ac.acbase.ACMapReduceUtils;
import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.tcm.modeling.parameter.JobType;
import com.qualara.ac.tcm.modeling.parameter.Settings;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.JobAware;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;
import com.qualara.analyticframework.directorapi.plans.mixins.MapperSharedData;
import com.qualara.analyticframework.directorapi.plans.mixins.ReducerSharedData;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class WorkerExecutionPlan implements DataParallelPlan, MapperSharedData, ReducerSharedData, JobDimension, JobAware {
	
	Properties				properties = null;

    private Parameters parameters;
    /**
     * Published to mappers on mapSharedDataChannel.
     */
    private ACSerializable mapSharedData;
    /**
     * Published to reducers on redSharedDataChannel. The reduce component deserializes it as a
     * VarList, so it must hold one.
     */
    private ACSerializable redSharedData;
    private ContainerChannel containerChannel = null;
    /**
     * The constructor replaces this default. getReduceStream reads its job type.
     */
    private Settings setting = new Settings();

    public WorkerExecutionPlan(Parameters parameters, ACSerializable mapSharedData, ACSerializable redSharedData,
			ContainerChannel containerChannel, Settings setting) {
		super();
		this.parameters = parameters;
		this.mapSharedData = mapSharedData;
		this.redSharedData = redSharedData;
		this.containerChannel = containerChannel;
		this.setting = setting;
	}

	@Override
    public ComponentId getMapperTargetComponent() {
        // The module and component names must match those used in getMapStream.
        return new ComponentId() {
            @Override
            public String getModuleId() {
                return "tcm";
            }

            @Override
            public String getComponentId() {
                return "worker_mapper";
            }
        };
    }

    @Override
    public ComponentId getReducerTargetComponent() {
        return new ComponentId() {
            @Override
            public String getModuleId() {
                return "tcm";
            }

            @Override
            public String getComponentId() {
                return "worker_reducer";
            }
        };
    }

    @Override
    public Tuple2<String, InputStream> getMapperSharedData() {
        return ACMapReduceUtils.generateSharedData("mapSharedDataChannel", mapSharedData);
    }

    @Override
    public Tuple2<String, InputStream> getReducerSharedData() {
    	// Renaming this channel would make the reducer treat it as mapper output and fall back to
    	// an empty VarList.
    	return ACMapReduceUtils.generateSharedData("redSharedDataChannel", redSharedData);
    }

    @Override
    public ExecutionStream getMapStream() {
        List<StreamComponent> streamComponentList = new ArrayList<StreamComponent>(2);
        streamComponentList.add(ComponentUtils.createStreamComponent("0", "worker_mapper", "tcm", parameters));

        ExecutionStream.Builder builder = new ExecutionStream.Builder();

        builder.setComponents(
                new Components(streamComponentList)
        );
        builder.setDataConnections(
                new DataConnections()
                .connect("0", "application")
        );
        IdMapping<ContainerChannel> contMap = new IdMapping<ContainerChannel>() {{
            mapId("0", containerChannel);
        }};
        builder.setApplicationInputContainers(contMap);
        return builder.build();
    }

    @Override
    public ExecutionStream getReduceStream() {
    	// A DataPreparationMR job gets a null reduce stream, which makes it map-only. Every other
    	// job type builds the reducer stream.
    	if(setting.getJobType() != JobType.DataPreparationMR){
            List<StreamComponent> streamComponentList = new ArrayList<StreamComponent>(2);
            streamComponentList.add(ComponentUtils.createStreamComponent("0", "worker_reducer", "tcm", parameters));

            ExecutionStream.Builder builder = new ExecutionStream.Builder();

            builder.setComponents(
                    new Components(streamComponentList)
            );
            builder.setDataConnections(
                    new DataConnections()
                    .connect("0", "application")
            );
            // Binds the reducer's component id "0" to the same container channel the mappers use.
            IdMapping<ContainerChannel> contMap = new IdMapping<ContainerChannel>() {{
                mapId("0", containerChannel);
            }};
            builder.setApplicationInputContainers(contMap);
            return builder.build();
    	}else{
    		return null;
    	}
    }

    @Override
    public Integer getNumMappersHint() {
        // A null hint gives no preferred mapper count.
        return null;
    }

    @Override
    public Integer getNumReducersHint() {
    	// Requests one reducer.
    	return 1;
    }

	@Override
	public void setProperties(Properties props) {
		properties = props;
	}
}
