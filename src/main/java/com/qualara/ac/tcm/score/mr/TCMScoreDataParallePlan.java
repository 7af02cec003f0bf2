/*
 * Describes a two-stage data-parallel job: a map stage runs tcm_score_dataParallel_mapper and a
 * reduce stage runs tcm_score_reducer, both in module tcm. Each stage reads the same container
 * channel, bound to input id "0". Neither stage receives shared data, and both the mapper and
 * reducer count hints are null. Job properties arrive through setProperties, which records the map
 * and reduce parallel limits.
 */
package com.qualara.ac.tcm.score.mr;

import com.qualara.ac.acbase.ComponentUtils;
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
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * 
 * MapReduce Plan
 * 
 */
public class TCMScoreDataParallePlan implements DataParallelPlan,MapperSharedData, ReducerSharedData,JobDimension,JobAware{
    protected Logger log = Logger.getLogger(TCMScoreDataParallePlan.class);
	protected Parameters parameters = null;
	protected Properties properties;
	protected ContainerChannel containerChannel;
	protected int maxMapCapacity = 1;
	protected int maxReduceCapacity = 1;

	/**
	 * The channel is stored here and bound each time a stream is built, so both stages read from
	 * the same channel instance.
	 */
	public TCMScoreDataParallePlan(Parameters parameters,ContainerChannel containerChannel) {
		this.parameters = parameters;
		this.containerChannel = containerChannel;
	}



	@Override
	public ExecutionStream getMapStream() {
		ExecutionStream.Builder builder = new ExecutionStream.Builder();
		builder.setComponents(createMapComponents());
		builder.setDataConnections(createMapDataConnections());
		// The instance initializer in the anonymous subclass maps id "0" to the channel; "0" is
		// also the id of the single map component.
		IdMapping<ContainerChannel> contMap = new IdMapping<ContainerChannel>() {
			{
				mapId("0", containerChannel);
			}
		};
		builder.setApplicationInputContainers(contMap);
		builder.setApplicationInputData(null);
		return builder.build();
	}

	private Components createMapComponents() {
		return new Components(
				new StreamComponent[] { ComponentUtils.createStreamComponent(
						"0", "tcm_score_dataParallel_mapper", "tcm",parameters) });
	}

	/**
	 * Links component "0" with the application endpoint; the reduce stream uses the same wiring
	 * for its own component "0".
	 */
	private DataConnections createMapDataConnections() {
		DataConnections result = new DataConnections();
		result = result.connect("0", "application");
		return result;
	}

	/**
	 * Built anew on each call, like the map stream, with the reducer component under the same id
	 * "0" and the same channel.
	 */
	@Override
	public ExecutionStream getReduceStream(){
		ExecutionStream.Builder builder = new ExecutionStream.Builder();
		builder.setComponents(createReducerComponents());
		builder.setDataConnections(createReduceDataConnections());
		IdMapping<ContainerChannel> contMap = new IdMapping<ContainerChannel>() {
			{
				mapId("0", containerChannel);
			}
		};
		builder.setApplicationInputContainers(contMap);
		return builder.build();
	}

	private Components createReducerComponents() {
		return new Components(
				new StreamComponent[] { ComponentUtils.createStreamComponent(
						"0", "tcm_score_reducer", "tcm",parameters) });
	}

	private DataConnections createReduceDataConnections() {
		DataConnections connections = new DataConnections();
		connections = connections.connect("0", "application");
		return connections;
	}

	/**
	 * Values are read only when they are Integer instances; a missing key or a String value leaves
	 * the default of 1. A null properties object is stored but changes neither capacity.
	 */
	@Override
	public void setProperties(Properties props) {
		if (log.isEnabledFor(Level.DEBUG)) 
			log.debug("JobAware properties: " + props);
		
		this.properties = props;
		if(properties != null) {
			
			Object value = properties.get("max.map.parallel.tasks");
			if(value != null && value instanceof Integer) {
				maxMapCapacity = (Integer) value;
			}
			
			if(log.isEnabledFor(Level.DEBUG)) {
				log.debug("Max map capacity: " + maxMapCapacity);
			}
			
			value = properties.get("max.reduce.parallel.tasks");
			if(value != null && value instanceof Integer) {
				maxReduceCapacity = (Integer) value;
			}
			
			if(log.isEnabledFor(Level.DEBUG)) {
				log.debug("Max reduce capacity: " + maxReduceCapacity);
			}
		}
	}
	
	/**
	 * Returning null leaves the number of mappers unspecified; the reducer hint below does the
	 * same.
	 */
	@Override
	public Integer getNumMappersHint() {
		return null;
	}

	@Override
	public Integer getNumReducersHint() {
		return null;
	}

	/**
	 * Both reducers and mappers get null shared data, so neither stage receives a broadcast
	 * payload.
	 */
	@Override
	public Tuple2<String, InputStream> getReducerSharedData() {
		return null;
	}

	/**
	 * This component id must equal the one in createReducerComponents, and the mapper target below
	 * must equal the one in createMapComponents.
	 */
	@Override
	public ComponentId getReducerTargetComponent() {
		return new ComponentId() {
			
			@Override
			public String getModuleId() {
				return "tcm";
			}
			
			@Override
			public String getComponentId() {
				return "tcm_score_reducer";
			}
		};
	}

	@Override
	public Tuple2<String, InputStream> getMapperSharedData() {
		return null;
	}

	@Override
	public ComponentId getMapperTargetComponent() {
		return new ComponentId() {
			
			@Override
			public String getModuleId() {
				return "tcm";
			}
			
			@Override
			public String getComponentId() {
				return "tcm_score_dataParallel_mapper";
			}
		};
	}
}
