/*
 * Builds a map-only execution plan for modelling each series on its own and splits the field list
 * into batches, one mapper instruction per batch. setProperties records the cluster's map
 * capacity, which getMapperInstructions uses to size the batches. If setProperties has not run,
 * the capacity stays 1 and all fields form one batch.
 */
package com.qualara.ac.tsc.mapreduce;

import com.qualara.ac.acbase.collections.IntArray;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.mr.ACJobAware;
import com.qualara.ac.acbase.parameter.MutableParameters;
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

/**
 * Task-parallel plan for series modelled alone: only a map stream running "uni_task_parallel_mapper"
 * from module "tsc", each task with a UniMapInstruction naming the entries of the field list it
 * models (about as many per task as the targets over the map slots, at least minModelsPerJobs),
 * plus an empty one when the input data is to be output.
 */
public class UniTaskParallelPlan implements TaskParallelPlan, MappersShareDataSource, JobAware, JobDimension {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	private static final Logger log = Logger.getLogger(UniTaskParallelPlan.class);
	private final Parameters parameters;
	private final ContainerChannel containerChannel;
	private final Settings settings;
	private int maxMapCapacity = 1;

	public UniTaskParallelPlan(MutableParameters parameters, ContainerChannel containerChannel, Settings settings) {
		this.parameters = parameters;
		this.containerChannel = containerChannel;
		this.settings = settings;
		// Settings and parameters are combined here, before getMapStream passes the same
		// parameters to the mapper component.
		SettingUtils.addModelType2Param(settings, parameters);
	}

	@Override
	public ExecutionStream getMapStream() {
		List<StreamComponent> streamComponentList = new ArrayList<StreamComponent>(1);
		streamComponentList.add(ComponentUtils.createStreamComponent("0", "uni_task_parallel_mapper", "tsc", parameters));
		ExecutionStream.Builder builder = new ExecutionStream.Builder();
		builder.setComponents(new Components(streamComponentList));
		// The single component, id "0", sends its output to the application, and the input
		// container is mapped to that same id below.
		builder.setDataConnections(new DataConnections().connect("0", "application"));
		builder.setApplicationInputContainers(new IdMapping<ContainerChannel>() {
			{
				mapId("0", containerChannel);
			}
		});
		return builder.build();
	}

	@Override
	public ExecutionStream getReduceStream() {
		// There is no reduce stream: all work happens in the mappers.
		return null;
	}

	@Override
	public Tuple2<String, Collection<InputStream>> getMapperInstructions() {
		int numFields = settings.getFieldList().size();
		// Batch size is the field count divided by the capacity, rounded up, but at least the
		// configured minimum. With 10 fields, capacity 4 and minimum 1 it is 3, giving batches
		// 0-2, 3-5, 6-8 and 9. Since capacity is at least 1, the size is at least 1 whenever there
		// are fields, so the loop always advances.
		int modelsPerJob = Math.max(settings.getMinModelsPerJobs(), (numFields + maxMapCapacity - 1) / maxMapCapacity);
		List<ACSerializable> instructions = new ArrayList<ACSerializable>();
		for (int begin = 0; begin < numFields; begin += modelsPerJob) {
			int end = Math.min(numFields, begin + modelsPerJob);
			IntArray indexes = new IntArray(end - begin);
			for (int j = begin; j < end; j++) {
				indexes.add(j);
			}
			instructions.add(new UniMapInstruction(indexes, null));
		}
		// An extra instruction with an empty index list is added when input data or used data is
		// to be output.
		if (settings.getScoreSettings().isOutputInputData() || settings.getScoreSettings().isOutUsedData()) {
			instructions.add(new UniMapInstruction(new IntArray(), null));
		}
		return ComponentUtils.asInstructions("mapInstructions", instructions);
	}

	@Override
	public int getNumberOfTargets() {
		return settings.getFieldList().size();
	}

	@Override
	public void setProperties(Properties properties) {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("JobAware properties: " + properties);
		}
		// Clamped to at least 1 so the division in getMapperInstructions never divides by zero.
		maxMapCapacity = Math.max(1, new ACJobAware(properties).getMaxMapCapacity());
	}

	@Override
	public Integer getNumMappersHint() {
		// No hint on the number of mappers is given.
		return null;
	}

	@Override
	public Integer getNumReducersHint() {
		return null;
	}
}
