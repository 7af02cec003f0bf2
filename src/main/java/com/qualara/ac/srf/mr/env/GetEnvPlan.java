/*
 * Describes a map-only job: one srf_mapper component in the srf module, no reduce stream, a hint
 * of one mapper and zero reducers, and no shared data. Its main work happens in setProperties.
 * That method reads the job's capacity, block-count and data-size properties and writes them into
 * a list owned by the caller. The list is held by reference from the constructor, so the caller
 * must read it only after setProperties has run.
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

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class GetEnvPlan implements DataParallelPlan, MapperSharedData, ReducerSharedData, JobDimension, JobAware{

	private static Logger log = Logger.getLogger(SmartTreeGrowPlan.class);

	private Parameters parameters;
	private int maxMapCapacity = 1;
	private int maxReduceCapacity = 1;
	private List<Integer> maxCapacity = null;
	private int totalBlocks = 1;
	private long dataSize = 1;
	/**
	 * Size threshold in bytes; the constructor always overwrites this default with the caller's
	 * value.
	 */
	private long mmrThreshold =  128*1024*1024; // 128M

	public GetEnvPlan(Parameters parameters, List<Integer> maxCapacity, int taskParallelThreshold) {
		this.parameters = parameters;
		this.maxCapacity = maxCapacity; 
		// taskParallelThreshold is taken as megabytes. Multiplying by 1024L makes the arithmetic
		// long, so a threshold of 4096 gives 4294967296 bytes without int overflow; 128 gives
		// 134217728.
		this.mmrThreshold = taskParallelThreshold * 1024L*1024;
	}

	public ExecutionStream getMapStream() 
	{
		if (log.isEnabledFor(Level.DEBUG)) log.debug("getMapStream");
		
		// One component, id "0", is wired to the application's record data. No container input is
		// configured here; the last argument is left null.
		return new ExecutionStream("MAP",
            new Components(new StreamComponent[] {
                    new StreamComponent() {{
                            this.id = "0";
                            this.componentId = "srf_mapper";
                            this.moduleId = "srf";
                            this.parameters = GetEnvPlan.this.parameters;
                    }}
            }),
            new DataConnections()
            .connect("0", "application")
            ,
            null
        );
	}
	
	public ExecutionStream getReduceStream() 
	{
		if (log.isEnabledFor(Level.DEBUG)) log.debug("getReduceStream");
		// No reduce phase runs, which matches the zero-reducer hint below.
		return null;
	}

	public void setProperties(Properties props) 
	{
		// A null props object skips all property reads, so the defaults of 1 remain when the list
		// is filled below.
		if (log.isEnabledFor(Level.INFO)) log.info("JobAware properties: " + props);
	
		if (props != null) 
		{
			Integer value = ACMapReduceUtils.getIntProperty("max.map.parallel.tasks", props);
			if (value != null) this.maxMapCapacity = value;		
		
			value = ACMapReduceUtils.getIntProperty("max.reduce.parallel.tasks", props);
			if (value != null) this.maxReduceCapacity = value;		
		
			value = ACMapReduceUtils.getIntProperty("total.blocks", props);
			if (value != null) this.totalBlocks = value;		
		
			// A missing total.data.size sets dataSize to 0 rather than keeping the default of 1,
			// which suppresses the fourth list entry below.
			Long lValue = SRFUtility.getLongProperty("total.data.size", props);
			if (lValue != null) this.dataSize = lValue; 
			else this.dataSize = 0;
		}
		
		if (this.maxCapacity != null)
		{
			// The list is rebuilt in a fixed order: reducer capacity, total blocks, mapper
			// capacity, then an optional flag. Readers depend on these positions.
			maxCapacity.clear();
			maxCapacity.add(maxReduceCapacity);
			maxCapacity.add(totalBlocks);
			maxCapacity.add(maxMapCapacity);
			// With a 128 MiB threshold, 100 MiB of data adds 1 and 200 MiB adds 0. An unknown size
			// (0) adds nothing, leaving three entries.
			if (this.dataSize != 0) {
				if (this.dataSize <= this.mmrThreshold) {
					maxCapacity.add(1);
				} else {
					maxCapacity.add(0);
				}
			}
		}

	}
	
	public Integer getNumMappersHint()
	{
		return 1;
	}

	public Integer getNumReducersHint()
	{
		return 0;
	}

	/**
	 * The mapper gets no shared data, even though a mapper target component is named below.
	 */
	public Tuple2<String, InputStream> getMapperSharedData() 
	{
		return null;
	}

        public ComponentId getMapperTargetComponent()
        {
        	return new ComponentId() {
                public String getModuleId()
                {
                       return "srf";
                }
                
                public String getComponentId()
                {
                       return "srf_mapper";
                }
        };
        }


	public Tuple2<String, InputStream> getReducerSharedData()
	{
		return null;
	}

        public ComponentId getReducerTargetComponent()
        {
        	// No reducer target, since this plan has no reduce stream.
        	return null; 
        }	
}
