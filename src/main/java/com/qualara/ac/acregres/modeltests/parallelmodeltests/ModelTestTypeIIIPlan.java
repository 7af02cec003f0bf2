/*
 * Builds a job plan with one mapper stage and a single reducer that tests model effects in
 * parallel. The constructor takes the shared model data and the list of effect indices.
 * getMapperSharedData streams the shared data to every mapper, while getMapperInstructions splits
 * the effect indices round-robin into one instruction list per mapper. setProperties should run
 * before getMapperInstructions, because the mapper count is capped by the max.map.parallel.tasks
 * value it reads. The component and module ids in the map and reduce streams must match the ids
 * the mapper and reducer components declare.
 */
package com.qualara.ac.acregres.modeltests.parallelmodeltests;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acregres.DistributionType;
import com.qualara.ac.acregres.RegSettings;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.plans.TaskParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.JobAware;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;
import com.qualara.analyticframework.directorapi.plans.mixins.MapperSharedData;
import com.qualara.analyticframework.directorapi.plans.mixins.MappersShareDataSource;
import com.qualara.utilities.functional.Tuple2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

public class ModelTestTypeIIIPlan implements TaskParallelPlan, MapperSharedData, JobDimension,
		JobAware, MappersShareDataSource{

	/**
	 * Must be a ModelTestTypeIIISharedData, because distributeTask casts it to read the regression
	 * settings.
	 */
	protected ACSerializable mapSharedData = null;
	private ArrayList<Integer> effects = null;
	/**
	 * Upper bound on the number of mappers; it stays 1 unless setProperties supplies an Integer
	 * value.
	 */
	protected int maxMapCapacity = 1;

	public ModelTestTypeIIIPlan(ACSerializable mapSharedData , ArrayList<Integer> effects )
	{
		this.mapSharedData = mapSharedData;
		this.effects = effects;
	}

	public ExecutionStream getMapStream() {
		return new ExecutionStream("MAP",new Components(
				new StreamComponent(){{
					this.id="0";
					this.componentId="modelEffectTest_mapper";
					this.moduleId = "modelEffectTest";
				}}
		)
		,new DataConnections().
		connect("0", "application"),null);
	}

	public ExecutionStream getReduceStream() {
		return new ExecutionStream("REDUCE",new Components(
				new StreamComponent(){{
					this.id="0";
					this.componentId="modelEffectTest_reducer";
					this.moduleId = "modelEffectTest";
				}}
		)
		,new DataConnections().
		connect("0", "application"),null);
	}

	public void setProperties(Properties props) {
		if(props != null)
		{
			Object value = props.get("max.map.parallel.tasks");
			// Only an Integer counts; a String such as "4" is ignored and leaves the previous
			// capacity in place.
			if(value != null && value instanceof Integer)
			{
				maxMapCapacity = (Integer) value;
			}
		}

	}

	
	public Integer getNumMappersHint() {
		return null;
	}

	
	/**
	 * A single reducer receives every mapper's partial result so that all of them can be merged
	 * into one.
	 */
	public Integer getNumReducersHint() {
		return 1;
	}

	
	public Tuple2<String, InputStream> getMapperSharedData() {
		 ByteArrayOutputStream outStream = new ByteArrayOutputStream();
	    DataOutput dataOutput = new DataOutputStream(outStream);
	    try
	    { 
	    	// The whole shared object is serialized into memory once and returned as a byte stream
	    	// named mapSharedDataChannel.
	    	mapSharedData.writeObject(dataOutput);
	    }catch(IOException e)
	    {
	      throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
	    }	
	    ByteArrayInputStream inStream = new ByteArrayInputStream(outStream.toByteArray());
		return new Tuple2<String, InputStream>("mapSharedDataChannel", inStream);
	}

	
	public ComponentId getMapperTargetComponent() {
		return new ComponentId(){
			public String getModuleId() {
				return "modelEffectTest";
			}

			public String getComponentId() {			
				return "modelEffectTest_mapper";
			}};
	}

	
	public Tuple2<String,Collection<InputStream>> getMapperInstructions()
	{
		ArrayList<? extends ACSerializable> taskList = distributeTask(effects);
		return 	ComponentUtils.asInstructions("mapInstructions", taskList);
	}
	
	/**
	 * Uses min(effects.size(), maxMapCapacity) mappers, so each list gets at least one effect when
	 * effects is non-empty. When the model has an intercept, either set explicitly or implied by
	 * an ordinal distribution, every list starts with index 0 and each effect index is shifted by
	 * one. Example: effects [3,5,7] with capacity 2 and the intercept on give mapper 0 the list
	 * [0,4,8] and mapper 1 the list [0,6].
	 */
	private ArrayList<ModelEffectsTypeIIIList> distributeTask(ArrayList<Integer> effects)
	{
		int instructionSize = effects.size();
		int mapperNum = maxMapCapacity;
		
		if(instructionSize < maxMapCapacity)
		{
			mapperNum = instructionSize;
		}
		RegSettings setting = ((ModelTestTypeIIISharedData)mapSharedData).getRegSettings();
		boolean hasIntercept = (setting.isIntercept() || setting.getDistributionType().equals(DistributionType.ORDINAL));
		
		ArrayList<ModelEffectsTypeIIIList> result = new ArrayList<ModelEffectsTypeIIIList>(mapperNum);
		for(int i = 0 ; i < mapperNum ;i++)
		{
			result.add(i, new ModelEffectsTypeIIIList(new ArrayList<Integer>()));	
			if(hasIntercept)
			{
				result.get(i).getModelEffectsList().add(0);  
			}
		}
		
		// Round-robin assignment: effect i goes to mapper i % mapperNum. An empty effects list
		// gives zero mappers and an empty result, and this loop never runs.
		for (int i = 0; i < instructionSize; i++) {
			int loc = i % mapperNum; 
			if(hasIntercept)
			{
				result.get(loc).getModelEffectsList().add(effects.get(i) + 1); // +1 because intercept is always the first effect.
			}else
			{
				result.get(loc).getModelEffectsList().add(effects.get(i));
			}
		
		}
		return result;
	}


	/**
	 * Counts effects, not mappers, so it can be larger than the number of instruction lists.
	 */
	public int getNumberOfTargets() {
		return effects.size();
	}
	


}
