/*
 * Plans a map-only, task-parallel job that runs the tcm task_parallel_mapper against the single
 * application container channel. getMapperInstructions splits the configured field list into
 * chunks of modelsPerJob fields and emits one numbered instruction per chunk. getReduceStream and
 * both count hints return null. getNumberOfTargets reports the field count taken from the same
 * Settings.
 */
package com.qualara.ac.tcm.modeling.base;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.IntArray;
import com.qualara.ac.tcm.modeling.parameter.Settings;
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

public class TaskParallelJobPlan implements TaskParallelPlan, MappersShareDataSource, JobAware, JobDimension {
    private static final Logger log = Logger.getLogger(TaskParallelJobPlan.class);

	Properties				properties = null;
    private Parameters parameters;
    private ContainerChannel containerChannel = null;
    /**
     * The constructor replaces this default with the caller's Settings.
     */
    private Settings setting = new Settings();

    
    
    public TaskParallelJobPlan(Parameters parameters, ContainerChannel containerChannel, Settings setting) {
		super();
		this.parameters = parameters;
		this.containerChannel = containerChannel;
		this.setting = setting;
	}

	@Override
    public ExecutionStream getMapStream() {
        List<StreamComponent> streamComponentList = new ArrayList<StreamComponent>(2);
        // There is only one component, with id "0", and the data connection and container mapping
        // below refer to it by that id.
        streamComponentList.add(ComponentUtils.createStreamComponent("0", "task_parallel_mapper", "tcm", parameters));

        ExecutionStream.Builder builder = new ExecutionStream.Builder();

        builder.setComponents(
                new Components(streamComponentList)
        );
        builder.setDataConnections(
                new DataConnections()
                .connect("0", "application")
        );
        // The double-brace anonymous subclass binds component id "0" to the channel passed to the
        // constructor.
        IdMapping<ContainerChannel> contMap = new IdMapping<ContainerChannel>() {{
            mapId("0", containerChannel);
        }};
        builder.setApplicationInputContainers(contMap);
        return builder.build();
    }

    @Override
    public ExecutionStream getReduceStream() {
    	// A null reduce stream means this plan defines no reduce phase.
    	return null;
    }

    @Override
    public Integer getNumMappersHint() {
        return null;
    }

    @Override
    public Integer getNumReducersHint() {
        return null;
    }

	@Override
	public void setProperties(Properties props) {
		properties = props;
	}

	@Override
	public Tuple2<String, Collection<InputStream>> getMapperInstructions() {
		int numberOfFields = setting.getFieldList().size();
        int modelsPerJob = setting.getModelsPerJob();
        // Ceiling division: 10 fields with modelsPerJob 3 give 3, the remainder of 1 raises it to
        // 4, and 9 fields give exactly 3. A modelsPerJob of zero throws ArithmeticException here.
        int numberOfTaskParallelInstructions = numberOfFields / modelsPerJob;
        if(numberOfFields % modelsPerJob != 0){
        	numberOfTaskParallelInstructions++;
        }
        List<ACSerializable> instructions = new ArrayList<ACSerializable>(numberOfTaskParallelInstructions);
        for (int i=0; i<numberOfTaskParallelInstructions; i++) {
        	// Each instruction is an IntArray holding a single 1-based chunk number, i+1, so the
        	// 10-field example yields instructions 1, 2, 3 and 4.
        	IntArray instruction = new IntArray(1);
        	instruction.add(i+1);
            instructions.add(instruction);
        }
        
        if(log.isEnabledFor(Level.DEBUG)){
        	log.debug("numberOfTaskParallelInstructions:" + numberOfTaskParallelInstructions);
		}
        return ComponentUtils.asInstructions("mapInstructions", instructions);
	}

	@Override
	public int getNumberOfTargets() {
		// Counts the same fields that getMapperInstructions splits into chunks.
		return setting.getFieldList().size();
	}
}
