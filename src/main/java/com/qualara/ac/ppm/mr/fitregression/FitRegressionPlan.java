/*
 * Defines a data-parallel map/reduce plan that runs the "ppm_mapper" component of the "ppm" module
 * in the map stream and "ppm_reducer" in the reduce stream, both given the same Parameters. The
 * framework calls setProperties with the job properties, which sets the reduce capacity and block
 * count that getNumReducersHint later combines. Map shared data given to the constructor is
 * serialized on the "mapSharedDataChannel" channel and routed to the mapper named by
 * getMapperTargetComponent, which must match the map stream's component.
 */
package com.qualara.ac.ppm.mr.fitregression;

import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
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
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class FitRegressionPlan implements DataParallelPlan, 
									MapperSharedData, JobDimension, JobAware {		
	
	private static Logger log = Logger.getLogger(FitRegressionPlan.class);
	
	/** parameters for map/reduce streamComponent */
	protected Parameters parameters = null;
	
	/**
	 * Serialized for mappers in getMapperSharedData; when null, no shared data is sent.
	 */
	private ACSerializable mapSharedData = null;
	
	protected Properties properties = null;
	
	// parameters specified in JobAWare properties
	protected int maxMapCapacity = 1; // max map parallel tasks
	/**
	 * Upper bound on the reducer hint; it stays 1 unless "max.reduce.parallel.tasks" is present in
	 * the job properties.
	 */
	protected int maxReduceCapacity = 1; // max reduce parallel tasks
	
	/**
	 * Block count from "total.blocks"; the default of 1 makes the reducer hint 1 when no
	 * properties arrive.
	 */
	private long totalBlocks = 1l;
	
	public FitRegressionPlan(Parameters parameters, ACSerializable mapSharedData) {
		this.parameters = parameters;
		this.mapSharedData = mapSharedData;
	}
	
	@Override
	public ExecutionStream getMapStream() {
		log.debug("getMapStream");
		// The anonymous StreamComponent sets its inherited fields in an instance initializer, and
		// component "0" has its output wired to "application".
		return new ExecutionStream("MAP", new Components(
				new StreamComponent() {
					{
						id = "0";
						componentId = "ppm_mapper";
						moduleId = "ppm";
						// The qualified FitRegressionPlan.this is required because inside the
						// anonymous subclass a bare "parameters" names the component's own field.
						parameters = FitRegressionPlan.this.parameters;
					}
				}), new DataConnections()
				.connect("0", "application"),
				null);
	}

	@Override
	public ExecutionStream getReduceStream() {
		log.debug("getReduceStream");
		return new ExecutionStream("REDUCE", new Components(
				new StreamComponent() {
					{
						id = "0";
						componentId = "ppm_reducer";
						moduleId = "ppm";
						parameters = FitRegressionPlan.this.parameters;
					}
				}), new DataConnections()
				.connect("0",
						"application"), null);
	}
	
	@Override
	public void setProperties(Properties props) {
		log.debug("JobAware properties: " + props);
		properties = props;
		// Null properties leave every default in place.
		if(properties != null) {
			Integer propValue = ACMapReduceUtils.getIntProperty
					("max.map.parallel.tasks", properties);
			if(propValue != null) maxMapCapacity = propValue;
			log.debug("Max map capacity: " + maxMapCapacity);
			propValue = ACMapReduceUtils.getIntProperty
					("max.reduce.parallel.tasks", properties);
			if(propValue != null) maxReduceCapacity = propValue;
			log.debug("Max reduce capacity: " + maxReduceCapacity);
		}
		if(properties != null) {
			Integer propValue = ACMapReduceUtils.getIntProperty
					("total.blocks", properties);
			if(propValue != null) {
				totalBlocks = propValue.intValue();
			}
			log.debug("Total blocks: " + totalBlocks);
		}
	}
	
	@Override
	public Integer getNumMappersHint() {
		return null;
	}
	
	@Override
	public Integer getNumReducersHint() {
		// Takes the smaller of block count and capacity: 8 blocks with capacity 4 gives 4, and 3
		// blocks gives 3. The int cast keeps the value, since that branch is reached only when
		// totalBlocks is no larger than an int.
		return (totalBlocks > maxReduceCapacity)?
				maxReduceCapacity : ((int)totalBlocks);
	}
	
	@Override
	public Tuple2<String, InputStream> getMapperSharedData() {
		// With no shared data, no channel is offered.
		if(mapSharedData == null) return null;
		return ACMapReduceUtils.generateSharedData
				("mapSharedDataChannel", mapSharedData);
	}
	
	@Override
	public ComponentId getMapperTargetComponent() {
		// Names the same module and component as the map stream, so the shared data reaches the
		// mapper.
		return new ComponentId() {
			
			@Override
			public String getModuleId() {
				return "ppm";
			}
			
			@Override
			public String getComponentId() {
				return "ppm_mapper";
			}
		};
	}
}
