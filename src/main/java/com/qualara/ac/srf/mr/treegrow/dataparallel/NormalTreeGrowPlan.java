/*
 * Builds the map and reduce execution streams for data-parallel tree growing. Each stream has one
 * srf component, srf_mapper or srf_reducer, that receives the same parameters. The mapper and
 * reducer share one NormalTreeGrowSharedData object, serialized through
 * SRFUtility.generateSharedData under two channel names. The constructor copies counts from a
 * capacity list into that shared data. setProperties later rewrites the list from job properties
 * as a two-entry list. When input containers are given, the map stream feeds them to the mapper
 * through a container channel.
 */
package com.qualara.ac.srf.mr.treegrow.dataparallel;

import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.srf.utils.SRFUtility;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.ContainerConnections;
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

public class NormalTreeGrowPlan implements DataParallelPlan, MapperSharedData, ReducerSharedData, JobDimension, JobAware
{
	private static Logger log = Logger.getLogger(NormalTreeGrowPlan.class);
	
	// maximum of map tasks parallel	
	private int maxMapCapacity = 1;
	
	// maximum of reduce tasks parallel	
	private int maxReduceCapacity  = 1;

	// parameters used to execution steam
	private Parameters parameters;
	
	// mapper shared data
	private NormalTreeGrowSharedData mapSharedData = null;

	// reducer shared data
	private NormalTreeGrowSharedData reduceSharedData = null;
	
	/**
	 * Capacity list shared with the caller; it is read in the constructor and rewritten in
	 * setProperties.
	 */
	private List<Integer> maxCapacity = null;
	
	private int totalBlocks = 1;

	/**
	 * Stays null unless a list was passed to the constructor; a null value means the map stream
	 * gets no input containers.
	 */
	private List<ReadableContainer> inputContainer;
	
	public NormalTreeGrowPlan(MutableParameters pars, NormalTreeGrowSharedData mapSharedData, List<Integer> maxCapacity, List<ReadableContainer> inputContainer) 
	{
		this.parameters = pars;
		this.mapSharedData = mapSharedData;
		// The reducer uses the same object as the mapper, so counts set on it below reach both
		// sides.
		this.reduceSharedData = mapSharedData; 
		this.maxCapacity = maxCapacity; 
		// Nothing is copied unless the list is non-null and non-empty and shared data exists.
		// Index 0 is always taken as the reducer count.
		if ((this.maxCapacity != null) && (this.maxCapacity.size() > 0) && (this.mapSharedData != null)) {
			this.mapSharedData.setReducerCount(maxCapacity.get(0));
			// Only the list size decides the second value. For [4, 10], the reducer count is 4 and
			// data blocks is 10. For [4, 10, 8], the reducer count is 4 and the mapper count is 8,
			// and data blocks is not set. Any other size sets only the reducer count.
			if(this.maxCapacity.size() == 2)
				this.mapSharedData.setDataBlocks(maxCapacity.get(1));
			else if(this.maxCapacity.size() == 3)
				this.mapSharedData.setMapperCount(maxCapacity.get(2));
		}
		if (inputContainer != null)
			this.inputContainer = inputContainer;
		
	}
	
	public ExecutionStream getMapStream() 
	{
		 if (log.isEnabledFor(Level.DEBUG)) log.debug("getMapStream");

		 ExecutionStream.Builder builder = new ExecutionStream.Builder();
		 builder.setComponents(new Components(new StreamComponent[] {
			new StreamComponent() {{
				this.id = "0";
				this.componentId = "srf_mapper";
				this.moduleId = "srf";
				this.parameters = NormalTreeGrowPlan.this.parameters;
			}}
		 }));
		 
		 builder.setDataConnections(new DataConnections().connect("0", "application"));
		 
		 //set container input
		 if (inputContainer != null) {
			// Maps component "0" to a channel that walks inputContainer by index. Each
			// getContainerIterator call starts a fresh iterator at position 0, and its progress is
			// always reported as 0.
			IdMapping<ContainerChannel> contMap = new IdMapping<ContainerChannel>(){{
				mapId("0",new ContainerChannel(){
					@Override
					public ContainerIterator getContainerIterator() {
						return new ContainerIterator(){
							int count = 0;
							@Override
							public boolean hasNext() {
								return (count < inputContainer.size());
							}
							@Override
							public ReadableContainer next() {
								// count is advanced before the read, so get(count - 1) returns the
								// element hasNext just checked. For a two-element list, the calls
								// return indexes 0 and 1, and hasNext then returns false.
								count++;
								return inputContainer.get(count-1);								
							}
							public float getProgress() {
								return 0.0F;
							}	
						};						
					}
					public String getName() {
						return "srfMapperContainerInChannel";
					}
				});
			}};
			builder.setApplicationInputContainers(contMap);
		 } else
			 builder.setApplicationInputContainers(null);
		 
		 // The container connection for component "0" is added whether or not containers were
		 // supplied.
		 builder.setContainerConnections(new ContainerConnections().connect("0", "application"));
		 
		 builder.setName("MAP");
		 // Record input is set to null; the mapper's input comes through the container channel
		 // when one was configured.
		 builder.setApplicationInputData(null);
		 
		 if (log.isEnabledFor(Level.DEBUG)) log.debug("getMapStream end"); 
		 return builder.build();
	}
	
	public ExecutionStream getReduceStream() 
	{
		 if (log.isEnabledFor(Level.DEBUG)) log.debug("getReduceStream");
		 
		 // The reduce stream mirrors the map stream's layout, with srf_reducer as component "0".
		 return new ExecutionStream("REDUCE",
			new Components(new StreamComponent[] {
				new StreamComponent() {{
					this.id = "0";
					this.componentId = "srf_reducer";
					this.moduleId = "srf";
					this.parameters = NormalTreeGrowPlan.this.parameters;
				}}
			}),
			new DataConnections()                       
			.connect("0", "application"), 
			null                        
		);
	}

	/**
	 * Reads capacity and block counts from the job properties; a missing key keeps the current
	 * value. The list is then rewritten as [reducer capacity, total blocks], the two-entry layout
	 * the constructor maps to reducer count and data blocks.
	 */
	public void setProperties(Properties props)
	{
		if (log.isEnabledFor(Level.DEBUG)) log.debug("JobAware properties: " + props);
	
		if (props != null) 
		{
			Integer value = ACMapReduceUtils.getIntProperty("max.map.parallel.tasks", props);
			if (value != null) this.maxMapCapacity = value;		
		
			value = ACMapReduceUtils.getIntProperty("max.reduce.parallel.tasks", props);
			if (value != null) this.maxReduceCapacity = value;
			
			value = ACMapReduceUtils.getIntProperty("total.blocks", props);
			if (value != null) this.totalBlocks = value;
			
			if (log.isEnabledFor(Level.DEBUG)) log.debug("Max map capacity: " + this.maxMapCapacity + ",Max reduce capacity: " + this.maxReduceCapacity + ",Total blocks:" + this.totalBlocks);
		}
		
		if (this.maxCapacity != null)
		{
			maxCapacity.clear();
			maxCapacity.add(maxReduceCapacity);
			maxCapacity.add(totalBlocks);
		}
		
	}	
	
	/**
	 * Returns no mapper-count hint.
	 */
	public Integer getNumMappersHint() 
	{
		return null;
	}

	public Integer getNumReducersHint()
	{
		return null;
	}
	
        public Tuple2<String, InputStream> getMapperSharedData()
        {
       	 // Serializes the shared data under mapSharedDataChannel. Because reduceSharedData is the
       	 // same object, the mapper and reducer see identical values.
       	 return SRFUtility.generateSharedData("mapSharedDataChannel", this.mapSharedData);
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
        	// Same object as the mapper's shared data, sent under a different channel name.
        	return SRFUtility.generateSharedData("redSharedDataChannel", this.reduceSharedData);
        }

        public ComponentId getReducerTargetComponent()
        {
        	return new ComponentId() {
                public String getModuleId()
                {
                       return "srf";
                }
                
                public String getComponentId()
                {
                       return "srf_reducer";
                }
        	};
        }	
}
