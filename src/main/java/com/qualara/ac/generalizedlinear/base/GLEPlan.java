/*
 * Describes a data-parallel job for the generalizedLinear module. The map and reduce streams each
 * hold a single component that receives the plan's parameters and is connected to "application".
 * The plan asks for one reducer and gives no mapper hint. setProperties reads per-task capacity
 * limits from job properties. getMapperSharedData packages the serialized shared object on a named
 * channel, and getMapperTargetComponent points at the same mapper component the map stream builds.
 */
package com.qualara.ac.generalizedlinear.base;

import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmetadata.VarList;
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

public class GLEPlan implements DataParallelPlan, 
	MapperSharedData, JobDimension, JobAware {

	private static Logger log = Logger.getLogger(GLEPlan.class);

	protected Properties properties;
	
	/**
	 * Both capacities stay at 1 unless setProperties finds a matching integer property.
	 */
	protected int maxMapCapacity = 1;
    
    protected int maxReduceCapacity = 1;
	
   	protected Parameters parameters;
   	
   	protected ACSerializable mapSharedData = null;
		
	/**
	 * varList is not stored; only the parameters and the shared object are kept for building
	 * streams and shared data later.
	 */
	public GLEPlan(MutableParameters pars, VarList varList, ACSerializable mapSharedData) {
		this.parameters = pars;
		this.mapSharedData = mapSharedData;
	}

	public ExecutionStream getMapStream() {
		log.debug("getMapStream");
		// The double-brace anonymous subclass sets StreamComponent fields in its initializer.
		// GLEPlan.this is required because the component's own field named parameters would
		// otherwise shadow the plan's field.
		return new ExecutionStream("MAP", new Components(new StreamComponent[] {
				new StreamComponent() {{
			id = "0";
			componentId = "generalizedLinear_mapper";
			moduleId = "generalizedLinear";
			parameters = GLEPlan.this.parameters;
		}}}), new DataConnections()
			.connect("0", "application"), null);
	}

	public ExecutionStream getReduceStream() {
		log.debug("getReduceStream");
		return new ExecutionStream("REDUCE", new Components(new StreamComponent[] {
				new StreamComponent() {{
			id = "0";
			componentId = "generalizedLinear_reducer";
			moduleId = "generalizedLinear";
			parameters = GLEPlan.this.parameters;
		}}}), new DataConnections()
			.connect("0", "application"), null);
	}

	public Integer getNumMappersHint() {
		return null;
	}

	public Integer getNumReducersHint() {
		// Hints exactly one reducer.
		return 1;
	}

	public void setProperties(Properties props) {
		if (log.isDebugEnabled()) {
			log.debug("JobAware properties: " + props);
		}
		this.properties = props;
		// A null props leaves the current capacities as they are. When getIntProperty returns null
		// for a key, the earlier value for that capacity is kept.
		if (properties != null) {
			Integer value;
			value = ACMapReduceUtils.getIntProperty("max.map.parallel.tasks", properties);
			if (value != null) {
				maxMapCapacity = value;
			}
			value = ACMapReduceUtils.getIntProperty("max.reduce.parallel.tasks", properties);
			if (value != null) {
				maxReduceCapacity = value;
			}
			if (log.isDebugEnabled()) {
				log.debug("Max map capacity: " + maxMapCapacity);
				log.debug("Max reduce capacity: " + maxReduceCapacity);
			}
		}
	}

	public int getMaxMapCapacity() {
		return maxMapCapacity;
	}

	public int getMaxReduceCapacity() {
		return maxReduceCapacity;
	}

	public Tuple2<String, InputStream> getMapperSharedData() {
		// GLEUtility builds the channel-name and stream pair from the stored shared object.
		return GLEUtility.generateSharedData("mapSharedDataChannel", mapSharedData);
	}

	public ComponentId getMapperTargetComponent() {
		// Returns the same module and component ids as the map stream, so the shared data is
		// addressed to that mapper.
		return new ComponentId() {

			public String getModuleId() {
				return "generalizedLinear";
			}

			public String getComponentId() {
				return "generalizedLinear_mapper";
			}
		};
	}
}
