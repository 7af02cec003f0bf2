/*
 * Base for the stage plans: it holds the job inputs given to the constructor and describes the map
 * and reduce execution streams. Each stream has a single component with id "0" ("tsdp_mapper" or
 * "tsdp_reducer" with "tsdp", configured with the same parameters), connected to "application".
 * When shared data is present, the component sees it as a record channel named "sharedDataChannel"
 * under id "0". The input container is also mapped under id "0".
 */
package com.qualara.ac.tsdp.mr;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.parameter.PropertiesParser;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.tsdp.settings.TSDPSettings;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.JobAware;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * MapReduce job base plan
 *
 */
public abstract class TSDPPlan implements DataParallelPlan, JobAware{

	public String copyright() {

		return "Copyright Example Vendor 2011";
	}

	protected MutableParameters parameters;
	protected TSDPSettings settings;
    protected VarList varList;
	protected ContainerChannel inputContainer;
	protected ACSerializable mapSharedData;
	protected ACSerializable redSharedData;
	/**
	 * Stays null until setProperties is called, so subclasses that read it must check for null or
	 * rely on that call happening first.
	 */
	protected PropertiesParser propParser;

	public TSDPPlan(MutableParameters parameters, TSDPSettings settings, VarList varList,
			ContainerChannel inputContainer, ACSerializable mapSharedData, ACSerializable redSharedData) {
		this.parameters = parameters;
		this.settings = settings;
		this.varList = varList;
		this.inputContainer = inputContainer;
		this.mapSharedData = mapSharedData;
		this.redSharedData = redSharedData;
	}

	@Override
	public void setProperties(Properties props) {

		// Wraps the job properties so subclasses can read values such as "total.blocks" when
		// hinting the job size.
		propParser = new PropertiesParser(props);
	}

	@Override
	public ExecutionStream getMapStream(){

		ExecutionStream.Builder builder = new ExecutionStream.Builder();
		builder.setComponents(createMapComponents());
		builder.setDataConnections(createMapDataConnections());

		// Map-side shared data is serialized into a record channel; in the transpose stage,
		// MapReduceFactory.createMapOutput reads it back as TransposeSharedData.
		if(mapSharedData != null){
			IdMapping<TraversableBuilder<RecordChannel>> sharedData =
				new IdMapping<TraversableBuilder<RecordChannel>>(
					"0",
					AFUtils.toTraversableBuilder(ComponentUtils.asRecordChannel("sharedDataChannel", mapSharedData))

				);
			builder.setApplicationInputData(sharedData);
		}

		if(inputContainer != null){
			// An anonymous IdMapping subclass whose initializer maps id "0" to the plan's input
			// container.
			IdMapping<ContainerChannel> contMap = new IdMapping<ContainerChannel>(){
				{
					mapId("0", inputContainer);
				}
			};
			builder.setApplicationInputContainers(contMap);
		}

		return builder.build();
	}

	@Override
	public ExecutionStream getReduceStream(){

		ExecutionStream.Builder builder = new ExecutionStream.Builder();
		builder.setComponents(createReduceComponents());
		builder.setDataConnections(createReduceDataConnections());

		// Reduce-side shared data has the same shape as on the map side. createReduceOutput
		// expects it as a VarList for COMPUTING and as TransposeSharedData for TRANSPOSE.
		if(redSharedData != null){
			IdMapping<TraversableBuilder<RecordChannel>> sharedData =
				new IdMapping<TraversableBuilder<RecordChannel>>(
					"0",
					AFUtils.toTraversableBuilder(ComponentUtils.asRecordChannel("sharedDataChannel", redSharedData))

				);
			builder.setApplicationInputData(sharedData);
			builder.setApplicationInputData(sharedData);
		}


		if(inputContainer != null){
			IdMapping<ContainerChannel> contMap = new IdMapping<ContainerChannel>(){
				{
					mapId("0", inputContainer);
				}
			};
			builder.setApplicationInputContainers(contMap);
		}

		return builder.build();
	}

	private Components createMapComponents(){

		// Only one component is added; its id "0" must match the id used in the data connections.
		List<StreamComponent> streamComponentList = new ArrayList<StreamComponent>(2);
		streamComponentList.add(ComponentUtils.createStreamComponent("0", "tsdp_mapper", "tsdp", parameters));

		return new Components(streamComponentList);
	}

	private DataConnections createMapDataConnections(){

    	// Links component "0" to "application"; the value returned by connect is the one this
    	// method returns.
    	DataConnections connections = new DataConnections();
		connections = connections.connect("0", "application");
		return connections;
	}

	private Components createReduceComponents(){

		List<StreamComponent> streamComponentList = new ArrayList<StreamComponent>(2);
		streamComponentList.add(ComponentUtils.createStreamComponent("0", "tsdp_reducer", "tsdp", parameters));

		return new Components(streamComponentList);
	}

	private DataConnections createReduceDataConnections(){

    	DataConnections connections = new DataConnections();
		connections = connections.connect("0", "application");
		return connections;
	}

}
