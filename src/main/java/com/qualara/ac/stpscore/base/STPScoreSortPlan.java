package com.qualara.ac.stpscore.base;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.stpscore.parameters.STPScoreSettings;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.SortSpec;
import com.qualara.utilities.functional.Tuple2;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Data-parallel plan. The map stream runs one mapper on the application data, and the framework
 * sorts the records by the primary and secondary sorting fields. The reduce stream then either
 * scores the records or, with isDumpSplitData, passes them straight to the application.
 */
public class STPScoreSortPlan implements DataParallelPlan, SortSpec {

    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }
    
	private static Logger log = Logger.getLogger(STPScoreSortPlan.class);
	
	protected IdGroup ids = null;
	protected Parameters parameters = null;
	protected ContainerChannel inputContainer = null;
	protected Set<Tuple2<String, Direction>> sortingFields = null;
	protected Set<Tuple2<String, Direction>> secondarySortingFields = null;
	protected boolean isDumpSplitData = false;
	
	/**
	 * Leaves every field null or false, so getMapStream and getReduceStream would throw
	 * NullPointerException until the fields are filled.
	 */
	public STPScoreSortPlan() {}

	public STPScoreSortPlan(IdGroup ids, Parameters parameters,
			ContainerChannel inputContainer,
			Set<Tuple2<String, Direction>> sortingFields,
			Set<Tuple2<String, Direction>> secondarySortingFields,
			boolean isDumpSplitData) {
		super();
		this.ids = ids;
		this.parameters = parameters;
		this.inputContainer = inputContainer;
		this.sortingFields = sortingFields;
		this.secondarySortingFields = secondarySortingFields;
		this.isDumpSplitData = isDumpSplitData;
	}
	
	protected Parameters createScoreParams(final Parameters parameters) {
		// The array size must equal the number of parameters assigned below. A seventh assignment
		// without growing it throws ArrayIndexOutOfBoundsException.
		final Parameter[] scoreParams = new Parameter[6];
		int index = 0;
		
		// Four flags are fixed for every run; only the horizon and confidence level come from the
		// plan's parameters.
		scoreParams[index++] = Parameter.makeBoolParam("isOutputInputData", true);
		scoreParams[index++] = Parameter.makeBoolParam("isOutputContainer", false);
		scoreParams[index++] = Parameter.makeBoolParam("isModelCapabilities", false);
		scoreParams[index++] = Parameter.makeBoolParam("isPrediction", true);
		scoreParams[index++] = Parameter.makeIntParam("futureTimeSteps", STPScoreSettings.getFutureTimeSteps(parameters));
		scoreParams[index++] = Parameter.makeRealParam("confidenceLevel", STPScoreSettings.getConfidenceLevel(parameters));
		
		return STPScoreSettings.withScoringDefaults(new Parameters(scoreParams));
	}

	/**
	 * The mapper uses the stream id as its component id and is fed directly from the application
	 * data.
	 */
	public ExecutionStream getMapStream() {
		return new ExecutionStream(
				"MAP", 
				new Components(
						new StreamComponent() {
							{
								id = STPScoreSortPlan.this.ids.getStreamID();
								componentId = STPScoreSortPlan.this.ids.getMapperID();
								moduleId = STPScoreSortPlan.this.ids.getModuleID();
								parameters = STPScoreSortPlan.this.parameters;
							}
						}
				),
				new DataConnections().connect(ids.getStreamID(), "application"),
				null
				);
	}

	/**
	 * Define the reduce stream of our simple stream.
	 * We can have two stream types depending on the parameters (isDumpSplitData).
	 * 
	 * @return ExecutionStream The reducer stream that is suggested by this plan.
	 */
	public ExecutionStream getReduceStream() {
		// isDumpSplitData drops the scoring component, so the sorted, split data reaches the
		// application unscored.
		if (isDumpSplitData){
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("testReducerStream");
			}
			return testReducerStream();
		} else {
			return createReducerStream();
		}
	}
	
	/**
	 * Define the reducer component of the reducer stream.
	 * 
	 * @param ids Reduce Components ids.
	 * 
	 * @return Components The components that are part of the reducer stream.
	 */
	@SuppressWarnings("serial")
	private Components createReducer(IdGroup ids) {
		// Order matters only for readability; the components are wired by id in
		// createReducerDataConnections.
		List<StreamComponent> streamComponentList = new ArrayList<StreamComponent>(2);
		
		streamComponentList.add(
				ComponentUtils.createStreamComponent(ids.getStreamID(), ids.getReducerID(), ids.getModuleID(), parameters)
				);

		// The scoring component's id is stream id + 1, for example "0" gives "1". A non-numeric
		// stream id throws NumberFormatException here.
		streamComponentList.add(
				ComponentUtils.createStreamComponent(
						String.valueOf(Integer.valueOf(ids.getStreamID()) + 1), 
						"scoring", 
						"scoring", 
						createScoreParams(parameters) 
						)
		);

		return new Components(streamComponentList);
	}

	
	/**
	 * Define the dataconnection of the reducer streams components.
	 * 
	 * @param streamID Stream id of the reducer component.
	 * 
	 * @return DataConnections The dataconnections that describe the connection between the components and the application and between the components themselves.
	 */	
	@SuppressWarnings("serial")
	private DataConnections createReducerDataConnections(String streamID) {
		/*
		 * DataConnections.connect() method is not static.
		 * Instead it works well with chaining the connections to add them in a single batch.
		 */
		DataConnections connections = new DataConnections();				
		// Chain: reducer, then scoring, then application. The caller passes ids.getStreamID() as
		// streamID, so both ends use the same base id.
		connections = connections.connect(streamID, String.valueOf(Integer.valueOf(ids.getStreamID()) + 1));
		connections = connections.connect(String.valueOf(Integer.valueOf(ids.getStreamID()) + 1), "application");
		
		
		return connections;
	}
		
	/**
	 * Define the reducer stream of our simple stream.
	 * 
	 * @return ExecutionStream The reducer stream that is suggested by this plan.
	 */
	@SuppressWarnings("serial")
	private ExecutionStream createReducerStream() {

		// The data that will be connected together to create the reducer stream.
		Components components;
		DataConnections dataConnections;
		
		// Creating the stream
		ExecutionStream.Builder builder = new ExecutionStream.Builder();

		// creating the reducer component
		components = createReducer(ids);
		builder.setComponents(components);

		// Creating the data connections
		dataConnections = createReducerDataConnections(ids.getStreamID());
		builder.setDataConnections(dataConnections);


		// hook up the input container to the scoring component
		IdMapping<ContainerChannel> idMapping = new IdMapping<ContainerChannel>()
		{
			{
				// The scoring component follows the reducer, so its id is the stream id plus one.
				mapId(String.valueOf(Integer.valueOf(STPScoreSortPlan.this.ids.getStreamID()) + 1), STPScoreSortPlan.this.inputContainer);
			}
		};

		// Only the scoring component receives the input container; the reducer gets records only.
		builder.setApplicationInputContainers(idMapping);
		builder.setApplicationInputData(null);

		return builder.build();
	}

	
	/**
	 * Define the reducer component that will receive the data and pass it directly to the end of the stream.
	 * 
	 * @param ids Reduce Components ids.
	 * 
	 * @return Components The components that are part of the reducer stream.
	 */
	@SuppressWarnings("serial")
	private Components testReducer(IdGroup ids) {
		// A single reducer whose output goes straight to the application.
		return new Components(ComponentUtils.createStreamComponent(ids.getStreamID(), ids.getReducerID(), ids.getModuleID(), parameters));
	}
		
	/**
	 * Define the dataconnection of the reducer streams components.
	 * 
	 * @param streamID Stream id of the reducer component.
	 * 
	 * @return DataConnections The dataconnections that describe the connection between the components and the application and between the components themselves.
	 */
	@SuppressWarnings("serial")
	private DataConnections testReducerDataConnections(String streamID) {
		/*
		 * DataConnections.connect() method is not static.
		 * Instead it works well with chaining the connections to add them in a single batch.
		 */
		DataConnections connections = new DataConnections();
		
		connections = connections.connect(streamID, "application");
		
		return connections;
	}

	/**
	 * Define the reducer stream of our simple stream.
	 * 
	 * @return ExecutionStream The reducer stream that is suggested by this plan.
	 */
	@SuppressWarnings("serial")
	private ExecutionStream testReducerStream() {
		
		// The data that will be connected together to create the reducer stream.
		Components components;
		DataConnections dataConnections;
		
		//Creating the stream
		ExecutionStream.Builder builder = new ExecutionStream.Builder();
		
		// creating the null reducer component
		components = testReducer(ids);
		builder.setComponents(components);
		
		// Creating the data connections
		dataConnections = testReducerDataConnections(ids.getStreamID());
		builder.setDataConnections(dataConnections);
		
		
		// hook up the input container to the reducer
		IdMapping<ContainerChannel> idMapping = new IdMapping<ContainerChannel>()
				{
					{
						// Connect the reducer's stream id with the input container.
						mapId(STPScoreSortPlan.this.ids.getStreamID(), STPScoreSortPlan.this.inputContainer);
					}
				};
		
		// In this variant the container is mapped to the reducer's own id, because no scoring
		// component exists.
		builder.setApplicationInputContainers(idMapping);
		builder.setApplicationInputData(null);
		
		return builder.build();
	}	

	@Override
	public Set<Tuple2<String, Direction>> getSortingFields() {
		if (log.isDebugEnabled()) {
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("getSortingFields");
			}
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug(sortingFields);
			}
		}
		// Returns the set given at construction; it may be null.
		return sortingFields;
	}

	@Override
	public Set<Tuple2<String, Direction>> getSecondarySortingFields() {
		if (log.isDebugEnabled()) {
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("getSecondarySortingFields");
			}
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug(secondarySortingFields);
			}
		}
		return secondarySortingFields;
	}
	
}
