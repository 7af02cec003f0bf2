/*
 * Describes the prepare job as a data-parallel plan with one map stream and one reduce stream.
 * Each stream holds a single component of module "stc", "stc_mapper" for map and "stc_reducer" for
 * reduce, and both receive the same parameters object. Shared data given to the constructor is
 * offered to mappers on the channel "mapSharedDataChannel", and null is returned when there is
 * none. Job properties passed to setProperties can raise the map and reduce capacity fields from
 * their default of 1.
 */
package com.qualara.ac.stc.prepare;

import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.acbase.parameter.MutableParameters;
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

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Execution plan for STC prepare job
 *
 */
public class PreparePlan implements 
									DataParallelPlan, 
									MapperSharedData, 
									JobDimension, 
									JobAware
{
	private static Logger log = Logger.getLogger(PreparePlan.class);
	
	
	/**
	 * Properties
	 */
	protected Properties properties;

	/**
	 * Max map capacity
	 */
	protected int maxMapCapacity = 1;

	/**
	 * Max reduce capacity
	 */
	protected int maxReduceCapacity = 1;
	
	/**
	 * Parameters to pass to both mapper & reducer
	 */
	protected Parameters parameters = null;
	
	/**
	 * shared data to provide to mapper
	 */
	protected ACSerializable mapSharedData = null;
	
	/**
	 * Flag indicating that this prepare job is configuring from geo data
	 */
	protected boolean fromGeoData = false;
	
	/**
	 * Constructor for Prepare Plan
	 * @param pars parameters - passed to both mapper and reducer
	 */
	public PreparePlan(MutableParameters pars, ACSerializable mapSharedData, boolean fromGeoData) {
		
		super();
		// The plan keeps the reference it is given rather than a copy, and both stream builders
		// read this field each time they run. So changes made to the object after construction are
		// seen by both streams.
		parameters = pars;
		this.mapSharedData = mapSharedData;
		this.fromGeoData = fromGeoData;
	}
	
	@Override
	public Tuple2<String, InputStream> getMapperSharedData()
	{
		// A null return means no shared data is offered to mappers. Otherwise the object is handed
		// to ACMapReduceUtils under the channel name below.
		if (mapSharedData == null)
			return null;

		return ACMapReduceUtils.generateSharedData("mapSharedDataChannel", mapSharedData);
	}

	@Override
	public ComponentId getMapperTargetComponent() {
		// The ids returned here ("stc" and "stc_mapper") are the same ones getMapStream sets on
		// its component, so the two must be changed together.
		return new ComponentId() {
			
			/**
			 * moduleId
			 * @return "stc"
			 */
			public String getModuleId() {
				return "stc";
			}
			
			/**
			 * Configuration
			 * @return "stc_mapper"
			 */
			public String getComponentId()
			{
				return "stc_mapper";
			}
			
		};
	}
	
	@Override
	public ExecutionStream getMapStream() {
	    if (log.isEnabledFor(Level.INFO)) {
	    	log.info("getMapStream");
	    }
	    
	    // Use the STC Mapper component
		return new ExecutionStream(
	    		"MAP",
	    		new Components(new StreamComponent[] { new StreamComponent()
	    		{
	    			{	// Top element in this array list!
		    			// This instance initializer fills the fields of the only component in the
		    			// array. Id "0" is the id wired to "application" in the DataConnections
		    			// below, so renaming one without the other breaks the connection.
		    			id = "0";
		    			componentId = "stc_mapper";
		    			moduleId = "stc";
		    			// The qualified PreparePlan.this makes sure it is the plan's parameters
		    			// that are passed to the component.
		    			parameters = PreparePlan.this.parameters;
	    			}
	    		}}),
	    		new DataConnections()
	    			.connect("0", "application"),
	    		null
	    	);
	}

	@Override
	public ExecutionStream getReduceStream() {
	    if (log.isEnabledFor(Level.INFO)) {
	    	log.info("getReduceStream");
	    }
	    
	    // Use the STC Reducer component
		return new ExecutionStream(
	    		"REDUCE",
	    		new Components(new StreamComponent[] { new StreamComponent()
	    		{
	    			{	// Top element in this array list!
		    			// Mirrors getMapStream and differs only in the stream name "REDUCE" and
		    			// the component id "stc_reducer". The connection from "0" to "application"
		    			// depends on this id in the same way.
		    			id = "0";
		    			componentId = "stc_reducer";
		    			moduleId = "stc";
		    			parameters = PreparePlan.this.parameters;
	    			}
	    		}}),
	    		new DataConnections()
	    			.connect("0", "application"),
	    		null
	    	);
	}
	
	@Override
	public Integer getNumMappersHint() {
		// Both hints are null, so the plan states no preferred number of mappers or reducers.
		return null;
	}

	@Override
	public Integer getNumReducersHint() {
		return null;
	}

	@Override
	public void setProperties(Properties props) {
	    if (log.isEnabledFor(Level.INFO)) {
	    	log.info("JobAware properties: " + props);
	    }
	    
		properties = props;

		// With null properties both capacities keep their current values, which are 1 unless set
		// earlier.
		if (properties != null) {
			Integer value = ACMapReduceUtils.getIntProperty("max.map.parallel.tasks", properties);
			// A null lookup keeps the current value, so a missing key never resets a capacity. For
			// example, if only "max.map.parallel.tasks" is given as 4, maxMapCapacity becomes 4
			// and maxReduceCapacity stays 1.
			if (value != null) {
				maxMapCapacity = value;
			}
			
		    if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("Max map capacity: " + maxMapCapacity);
		    }

		    value = ACMapReduceUtils.getIntProperty("max.reduce.parallel.tasks", properties);
			if (value != null) {
				maxReduceCapacity = value;
			}

			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("Max reduce capacity: " + maxReduceCapacity);
		    }
		}
	}

}
