/*
 * Describes one CHAID map-reduce job to the analytic framework. It names the mapper and reducer
 * components of module "tree" and packs the mapper and reducer shared data into separately named
 * channels. For each side it builds a one-component execution stream that passes the same
 * parameters and wires component "0" to "application". The reducer count hint depends on
 * properties handed in through setProperties, so that call has to come before getNumReducersHint
 * for the hint to be non-null.
 */
package com.qualara.ac.tree.chaid.base;

import com.qualara.ac.acbase.ACMapReduceUtils;
import com.qualara.ac.acbase.ACSerializable;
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
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Plan implements DataParallelPlan, MapperSharedData,
        ReducerSharedData, JobDimension, JobAware

{
	private static final Logger log = Logger.getLogger(Plan.class);
	/**
	 * Stays null until setProperties is called, and while it is null getNumReducersHint returns
	 * null.
	 */
	Properties properties = null;
	private Parameters parameters;
	private ACSerializable mapSharedData, redSharedData;
	/**
	 * Caps the reducer hint; a key count of zero or less makes the hint null.
	 */
	private int keyCount = 0;

	public Plan(Parameters parameters, ACSerializable mapSharedData,
			ACSerializable redSharedData, int keyCount) {
		this.parameters = parameters;
		this.mapSharedData = mapSharedData;
		this.redSharedData = redSharedData;
		this.keyCount = keyCount;
	}

	public ComponentId getMapperTargetComponent() {
		return new ComponentId() {

			public String getModuleId() {
				return "tree";
			}

			public String getComponentId() {
				return "chaid_mapper";
			}
		};
	}

	public ComponentId getReducerTargetComponent() {
		return new ComponentId() {

			public String getModuleId() {
				return "tree";
			}

			public String getComponentId() {
				return "chaid_reducer";
			}
		};
	}

	public Tuple2<String, InputStream> getMapperSharedData() {
		return ACMapReduceUtils.generateSharedData("mapSharedDataChannel",
				mapSharedData);
	}

	public Tuple2<String, InputStream> getReducerSharedData() {
		return ACMapReduceUtils.generateSharedData("redSharedDataChannel",
				redSharedData);
	}

	public ExecutionStream getMapStream() {
		// The component is declared with id "0", and the connection below refers to it by that
		// same id.
		return new ExecutionStream(new Components(
				new StreamComponent[] { new StreamComponent() {
					{
						id = "0";
						componentId = "chaid_mapper";
						moduleId = "tree";
						// Plan.this is needed because inside the anonymous StreamComponent
						// initializer the bare name parameters refers to the component's own
						// field.
						parameters = Plan.this.parameters;
					}
				} }), new DataConnections().connect("0", "application"), null);
	}

	public ExecutionStream getReduceStream() {
		return new ExecutionStream(new Components(
				new StreamComponent[] { new StreamComponent() {
					{
						id = "0";
						componentId = "chaid_reducer";
						moduleId = "tree";
						parameters = Plan.this.parameters;
					}
				} }), new DataConnections().connect("0", "application"), null);
	}

	public Integer getNumMappersHint() {
		// No mapper count is suggested.
		return null;
	}

	// The hint is the smaller of the reduce capacity and the key count, or
	// null if either is unknown.
	public Integer getNumReducersHint() {
		Integer numberOfReducersHint = null;
		if (properties != null) {
			Integer maxReduceCapacity = null;

			{
				final String property = "max.reduce.parallel.tasks";
				final Object propgValue = properties.get(property);
				// Only an Integer value counts; a value stored as a String, such as "8" read from
				// a properties file, is ignored and the hint stays null.
				if (propgValue != null && propgValue instanceof Integer)
					maxReduceCapacity = (Integer) propgValue;
				if (log.isEnabledFor(Level.DEBUG))
					log.debug(property + ":" + maxReduceCapacity);
			}
			if (log.isEnabledFor(Level.DEBUG))
				log.debug("key_count:" + keyCount);

			if (maxReduceCapacity != null && maxReduceCapacity > 0
					&& keyCount > 0) {
				// Example: a capacity of 8 and a keyCount of 3 give a hint of 3, while a capacity
				// of 2 and a keyCount of 5 give 2.
				numberOfReducersHint = Math.min(maxReduceCapacity, keyCount);
			}
		}
		if (log.isEnabledFor(Level.DEBUG))
			log.debug("number_of_reducers_hint:" + numberOfReducersHint);
		return numberOfReducersHint;
	}

	/**
	 * Only stores the reference; the hint is computed later, when getNumReducersHint reads it.
	 */
	public void setProperties(Properties props) {
		properties = props;
		if (log.isEnabledFor(Level.DEBUG))
			log.debug("set properties:" + props);
	}
}
