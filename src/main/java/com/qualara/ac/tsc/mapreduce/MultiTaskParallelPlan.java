/*
 * Describes a map-only task-parallel job where each mapper runs task_parallel_mapper on an
 * instruction listing the field indexes it handles. getMapperInstructions splits the field list
 * into contiguous index blocks sized from the map capacity. That capacity comes from
 * setProperties, so it applies only if setProperties runs before the instructions are built;
 * otherwise the default of 1 is used.
 */
package com.qualara.ac.tsc.mapreduce;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.collections.IntArray;
import com.qualara.ac.acbase.mr.ACJobAware;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.tsc.score.settings.TSScoreSettings;
import com.qualara.ac.tsc.settings.SettingUtils;
import com.qualara.ac.tsc.settings.Settings;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.plans.TaskParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.JobAware;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;
import com.qualara.analyticframework.directorapi.plans.mixins.MappersShareDataSource;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class MultiTaskParallelPlan implements TaskParallelPlan, MappersShareDataSource, JobAware,
		JobDimension {
	private static final Logger log = Logger.getLogger(MultiTaskParallelPlan.class);
	private Parameters parameters;
	/**
	 * Defaults to 1 so the block-size division works before setProperties has run.
	 */
	private int maxMapCapacity = 1;
	private ContainerChannel containerChannel = null;
	private Settings settings = null;
	
	public MultiTaskParallelPlan(MutableParameters parameters,
								ContainerChannel containerChannel,
								Settings settings){
		this.parameters = parameters;
		this.containerChannel = containerChannel;
		this.settings = settings;
		SettingUtils.addModelType2Param(settings, parameters);
	}

	@Override
	public ExecutionStream getMapStream() {
		List<StreamComponent> streamComponentList =
			new ArrayList<StreamComponent>(2);
      	streamComponentList.add(
      			ComponentUtils.createStreamComponent("0", "task_parallel_mapper", "tsc", parameters));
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

	@Override
	public ExecutionStream getReduceStream() {
		return null;
	}

	@Override
	public Tuple2<String, Collection<InputStream>> getMapperInstructions() {
		final int numFields = settings.getFieldList().size();
        final int minModelsPerJob = settings.getMinModelsPerJobs();
        // Example: 10 fields, capacity 4, minimum 3: 10/4 = 2 is at most 3, so each job gets 3 and
        // numJobs is 3 plus 1 for the remainder, giving 4 jobs. With 100 fields, capacity 4,
        // minimum 3, each job gets 25 and there are 4 jobs.
        int modelsPerJob = (numFields/maxMapCapacity);
        int numJobs = 0;
        if (modelsPerJob <= minModelsPerJob){
            modelsPerJob = minModelsPerJob;
            numJobs = numFields/modelsPerJob;
            if(numFields%modelsPerJob != 0){
            	numJobs = numJobs +1;
            }
        }else{
        	numJobs = maxMapCapacity;
        }
		
		List<ACSerializable> instructors = new ArrayList<ACSerializable>(numJobs);
		
		for(int i=0; i<numJobs; i++){
			int begin = i * modelsPerJob;
			// The last job always ends at numFields, so the remainder of the integer division
			// lands there. Example: 10 fields, capacity 3, minimum 1 gives blocks [0,3), [3,6),
			// [6,10).
			int end = (i == numJobs -1)?numFields:(i+1)*modelsPerJob;
			IntArray indexes = new IntArray(end - begin);
            // Fills the block with every index from begin up to, but not including, end.
            for (int j = begin; j < end; j++) {
                indexes.add(j);
            }
            instructors.add(indexes);
		}
		// an extra empty instruction when input or used data is to be output
		TSScoreSettings scoreSettings = settings.getScoreSettings();
		if(scoreSettings.isOutputInputData() || scoreSettings.isOutUsedData()){
			// Appended after all field blocks, so it is always the last instruction.
			instructors.add(new IntArray());
		}
		// Each list entry becomes one instruction under the name "mapInstructions".
		return ComponentUtils.asInstructions("mapInstructions", instructors);
	}

	@Override
	public int getNumberOfTargets() {
		// The total field count, regardless of how many jobs the fields are split into.
		return settings.getFieldList().size();
	}

	@Override
	public void setProperties(Properties properties) {
		if( log.isDebugEnabled() && log.isEnabledFor(Level.DEBUG))
			log.debug("JobAware properties: " + properties);
		ACJobAware jobAware = new ACJobAware(properties);
		// Sets the job count ceiling used by getMapperInstructions.
		maxMapCapacity = jobAware.getMaxMapCapacity();
	}

	@Override
	public Integer getNumMappersHint() {
		return null;
	}

	@Override
	public Integer getNumReducersHint() {
		return null;
	}

}
