/*
 * Describes a map-only job that runs the "srf" module's "srf_mapper" component with no reducers
 * and no shared data. Its real output comes from setProperties: the framework supplies job
 * properties, and setProperties writes the cluster capacities and a small-data flag into the list
 * passed to the constructor.
 */
package com.qualara.ac.srf.mr.env;

import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.srf.mr.treegrow.taskparallel.SmartTreeGrowPlan;
import com.qualara.ac.srf.utils.SRFUtility;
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
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

public class GetEnvPlan implements DataParallelPlan, MapperSharedData,
		ReducerSharedData, JobDimension, JobAware {

	private static Logger log = Logger.getLogger(SmartTreeGrowPlan.class);

	private Parameters parameters;

	private int maxMapCapacity = 1;
	private int maxReduceCapacity = 1;
	private List<Integer> maxCapacity = null;
	private int totalBlocks = 1;
	private long dataSize = 1;
	/**
	 * The size limit in bytes at or below which the data set counts as small. The constructor
	 * replaces the default.
	 */
	private long mmrThreshold = 128 * 1024 * 1024;

	
	public GetEnvPlan(Parameters parameters, List<Integer> maxCapacity, int taskParallelThreshold) {
		
		this.parameters = parameters;
		this.maxCapacity = maxCapacity;
		// The value is given in megabytes. The 1024L operands make the multiplication long, so
		// large thresholds do not overflow int. For example, 128 becomes 134,217,728 bytes.
		this.mmrThreshold = taskParallelThreshold * 1024L * 1024L;
	}

	@Override
	public ExecutionStream getMapStream() {

		log.debug("getMapStream");

		return new ExecutionStream("MAP", new Components(new StreamComponent() {
			{
				this.id = "0";
				this.componentId = "srf_mapper";
				this.moduleId = "srf";
				this.parameters = GetEnvPlan.this.parameters;
			}
		}), new DataConnections().connect("0", "application"), null);
	}

	@Override
	public ExecutionStream getReduceStream() {

		log.debug("getReduceStream");
		return null;
	}

	@Override
	public void setProperties(Properties props) {
		log.debug("JobAware properties: " + props);
		if (props != null) {
			Integer value = ACMapReduceUtils.getIntProperty("max.map.parallel.tasks",props);
			if (value != null) {
				this.maxMapCapacity = value;
			}
			value =ACMapReduceUtils.getIntProperty("max.reduce.parallel.tasks",props);
			if (value != null) {
				this.maxReduceCapacity = value;
			}
			value= ACMapReduceUtils.getIntProperty("total.blocks",props);
			if (value != null) {
				this.totalBlocks = value;
			}
			
			Long lValue = SRFUtility.getLongProperty("total.data.size", props);
			if(lValue != null) {
				this.dataSize = lValue;
			} else {
				this.dataSize = 0;
			}
		}
		
		if(maxCapacity != null){
			// Clearing first lets repeated calls replace the list contents instead of appending to
			// them. The order of entries is reduce capacity, total blocks, map capacity, then the
			// optional flag.
			maxCapacity.clear();
			maxCapacity.add(maxReduceCapacity);
			maxCapacity.add(totalBlocks);
			maxCapacity.add(maxMapCapacity);
			// small data sets are flagged with 1, larger ones with 0
			if(dataSize != 0) {
				// For example, with a threshold of 134,217,728 bytes, a data size of 100,000,000
				// appends 1 and 200,000,000 appends 0. A zero size leaves the list with three
				// entries.
				if(dataSize <= mmrThreshold) {
					maxCapacity.add(1);
				}else {
					maxCapacity.add(0);
				}
			}
			
		}
	}

	@Override
	public Integer getNumMappersHint() {
		return 1;
	}

	@Override
	public Integer getNumReducersHint() {
		// Zero reducers makes this a map-only job, which is consistent with the null reduce stream
		// and reducer component.
		return 0;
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
				return "srf";
			}

			@Override
			public String getComponentId() {
				return "srf_mapper";
			}

		};
	}

	@Override
	public Tuple2<String, InputStream> getReducerSharedData() {
		return null;
	}

	@Override
	public ComponentId getReducerTargetComponent() {
		return null;
	}

}
