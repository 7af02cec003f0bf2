/*
 * Describes a data-parallel job that runs the tsc component multi_mapper in the map step and
 * multi_reducer in the reduce step, both on the same input container. The mapper shared data must
 * be a MapperState, whose reducer count becomes the reducer hint. The maximum reduce capacity read
 * in setProperties is kept as the fallback hint. Each side's shared data is serialized onto its
 * own named channel. The constructor also adds the model type from Settings to the parameters,
 * which both streams hand to their component.
 */
package com.qualara.ac.tsc.mapreduce;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.mr.ACJobAware;
import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.tsc.settings.SettingUtils;
import com.qualara.ac.tsc.settings.Settings;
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

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class MultiDataParallelPlan implements DataParallelPlan,
MapperSharedData, ReducerSharedData, JobDimension, JobAware 
{
	private static Logger log = Logger.getLogger(MultiDataParallelPlan.class);
	Properties properties = null;
	private Parameters parameters;
	private MapperState mapSharedData;
	/**
	 * Any ACSerializable is accepted here; PlanFactory passes a VarList.
	 */
	private ACSerializable redSharedData;
	private ContainerChannel containerChannel = null;
	/**
	 * Stays 0 until setProperties runs.
	 */
	private int maxReduceCapacity;
	private int numberOfReducer = -1;
	
	public MultiDataParallelPlan(MutableParameters parameters,
                        		 ACSerializable mapSharedData,
                        		 ACSerializable redSharedData,
                        		 ContainerChannel containerChannel,
                        		 Settings settings){
		this.parameters = parameters;
		// Throws ClassCastException unless a MapperState is passed, and the next line reads its
		// begin array at once, so that array must already be set.
		this.mapSharedData = (MapperState)mapSharedData;
		this.redSharedData = redSharedData;
		this.containerChannel = containerChannel;
		// An array length, so it is never -1 once this constructor completes.
		this.numberOfReducer = this.mapSharedData.getNumOfReducer();
		SettingUtils.addModelType2Param(settings, parameters);
	}

	public ComponentId getMapperTargetComponent() {
		// Module "tsc" with component "multi_mapper", the same names getMapStream uses for its
		// single component.
		return new ComponentId() {
			public String getModuleId() { 
				return "tsc";
			}
			public String getComponentId() {
				return "multi_mapper";
			}
		};		
	}
	
	public ComponentId getReducerTargetComponent() {
		return new ComponentId() {
			
			public String getModuleId() {
				return "tsc";
			}
			
			public String getComponentId() {
				return "multi_reducer";
			}
		};
	}
	
	public Tuple2<String, InputStream> getMapperSharedData() {
		if(log.isEnabledFor(Level.DEBUG))log.debug(this.mapSharedData);
		// Serializes the mapper state under "mapSharedDataChannel"; the reducer data goes under a
		// different name, so the two never collide.
		return ACMapReduceUtils.generateSharedData("mapSharedDataChannel", mapSharedData);
	}
	
	public Tuple2<String, InputStream> getReducerSharedData() {
		if(log.isEnabledFor(Level.DEBUG))log.debug(this.redSharedData);
		return ACMapReduceUtils.generateSharedData("redSharedDataChannel", redSharedData);
	}
	
	public ExecutionStream getMapStream() {
		List<StreamComponent> streamComponentList =
			new ArrayList<StreamComponent>(2);
      	// The stream has one component with local id "0"; the connection and the container mapping
      	// below refer to that same id, so all three must change together.
      	streamComponentList.add(
      			ComponentUtils.createStreamComponent("0", "multi_mapper", "tsc", parameters));
      	ExecutionStream.Builder builder = new ExecutionStream.Builder();
      	builder.setComponents(new Components(streamComponentList));
      	builder.setDataConnections(
      			new DataConnections().connect("0", "application"));
      	final ExecutionStream.Builder applicationBuilder = builder;
      	
      	// Double-brace initialization: an anonymous IdMapping subclass whose instance initializer
      	// calls mapId, binding component "0" to the plan's input container.
      	IdMapping<ContainerChannel> contMap = new IdMapping<ContainerChannel>() {{
      	    mapId("0", containerChannel);
      	}};
      	applicationBuilder.setApplicationInputContainers(contMap);
      	return builder.build();
	}
	
	/**
	 * Same shape as getMapStream but runs multi_reducer, with the same parameters and container
	 * channel.
	 */
	public ExecutionStream getReduceStream() {
		List<StreamComponent> streamComponentList =
			new ArrayList<StreamComponent>(2);
      	streamComponentList.add(
      			ComponentUtils.createStreamComponent("0", "multi_reducer", "tsc", parameters));
      	ExecutionStream.Builder builder = new ExecutionStream.Builder();
      	builder.setComponents(new Components(streamComponentList));
        builder.setDataConnections(
        		new DataConnections().connect("0", "application"));
        
      	final ExecutionStream.Builder applicationBuilder = builder;
      	IdMapping<ContainerChannel> contMap = new IdMapping<ContainerChannel>() {{
      		mapId("0", containerChannel);
      	}};
      	applicationBuilder.setApplicationInputContainers(contMap);
      	return builder.build();
	}
	
	public Integer getNumMappersHint() {
		return null;
	}
	
	/**
	 * Uses the MapperState reducer count when set, otherwise the capacity from setProperties,
	 * which is 0 if that has not run.
	 */
	public Integer getNumReducersHint() {
		if(numberOfReducer != -1){
			return numberOfReducer;
		}else{
			return maxReduceCapacity;
		}
	}
  
	public void setProperties(Properties properties) {
		if(log.isDebugEnabled() && log.isEnabledFor(Level.DEBUG))
			log.debug("JobAware properties: " + properties);
		Properties jobProperties = properties;
        ACJobAware jobAware = new ACJobAware(jobProperties);
        // Only the capacity is kept; the properties object itself is not stored.
        maxReduceCapacity = jobAware.getMaxReduceCapacity();	
	}

	public int getMaxReduceCapacity() {
		return maxReduceCapacity;
	}
}
