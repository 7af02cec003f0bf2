/*
 * Describes a map-only job for the final scoring output. Its one map stream has a single component
 * "0" that runs tcm_score_mapper from module tcm, reads the input container registered under the
 * same id, and is connected to the application. The framework pulls the shared data and the
 * instructions from this plan separately. The instructions are a single MapInstruction naming
 * every target, and the mapper hint is one. There is no reduce stream, and the reducer hint is
 * zero.
 */
package com.qualara.ac.tcm.score.mr;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.tcm.score.base.TCMScoreUtils;
import com.qualara.ac.tcm.score.parameter.TCMScoreSettings;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.plans.TaskParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;
import com.qualara.analyticframework.directorapi.plans.mixins.MapperSharedData;
import com.qualara.analyticframework.directorapi.plans.mixins.MappersShareDataSource;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class OutputMRPlan implements TaskParallelPlan, MapperSharedData, MappersShareDataSource, JobDimension {

	private Parameters parameters = null;
	private TCMScoreSettings settings = null;
	private ContainerChannel inputContainer = null;
	private ACSerializable mapSharedData = null;
	private List<String> targetList = null;

	public OutputMRPlan(Parameters parameters, TCMScoreSettings settings,
			ContainerChannel containerChannel, ACSerializable mapSharedData,
			List<String> targetList) {
		this.parameters = parameters;
		this.settings = settings;
		this.inputContainer = containerChannel;
		this.mapSharedData = mapSharedData;
		this.targetList = targetList;
		this.settings.isDataEncoded();
	}

	@Override
	public ExecutionStream getMapStream() {
		ExecutionStream.Builder builder = new ExecutionStream.Builder();
		builder.setComponents(createMapComponents());
		builder.setDataConnections(createMapDataConnections());

		IdMapping<ContainerChannel> contMap = new IdMapping<ContainerChannel>() {
			{
				// The input container is registered under id "0", the same id as the sole
				// component, and no other application input data is set.
				mapId("0", inputContainer);
			}
		};

		builder.setApplicationInputContainers(contMap);
		builder.setApplicationInputData(null);
		return builder.build();
	}

	@Override
	public ExecutionStream getReduceStream() {
		// Returns null because the job has no reduce phase, in line with the reducer hint of zero.
		return null;
	}

	@Override
	public Tuple2<String, InputStream> getMapperSharedData() {
		// The stored shared object is passed to generateSharedData under the name mapSharedData.
		return TCMScoreUtils.generateSharedData("mapSharedData",
				mapSharedData);
	}

	@Override
	public ComponentId getMapperTargetComponent() {
		return new ComponentId() {
			@Override public String getModuleId() {
				return "tcm";
			}

			@Override public String getComponentId() {
				return "tcm_score_mapper";
			}
		};
	}
	@Override
	public Tuple2<String, Collection<InputStream>> getMapperInstructions() {
		List<ACSerializable> instructions = new ArrayList<ACSerializable>(0);
		MapInstruction mapInstruction =new MapInstruction();
		// All target names go into one MapInstruction. A null target list fails here with a
		// NullPointerException, and an empty list yields an instruction with no entries.
		for (String name:targetList){
			mapInstruction.addEntryName(name);
		}
		instructions.add(mapInstruction);
		return ComponentUtils.asInstructions("mapInstructions",
				instructions);
		
	}
	

	// Create components
	private Components createMapComponents() {
		return new Components(
				new StreamComponent[] { ComponentUtils
									.createStreamComponent(
												"0",
												"tcm_score_mapper",
												"tcm", parameters) });
	}

	private DataConnections createMapDataConnections() {
		DataConnections result = new DataConnections();
		// Output of component "0" is routed to the application.
		result = result.connect("0", "application");
		return result;
	}

	@Override
	public Integer getNumMappersHint() {
		return 1;
	}

	@Override
	public Integer getNumReducersHint() {
		return 0;
	}
	@Override
	public int getNumberOfTargets() {
		return 1;
	}

}
