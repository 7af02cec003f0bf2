package com.qualara.ac.stpscore;

import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.ACMRJobsLog;
import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.MutableParameters;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.settings.ScoreSettings;
import com.qualara.ac.acpmml.util.ModelFactory;
import com.qualara.ac.stpscore.base.IdGroup;
import com.qualara.ac.stpscore.base.STPScoreSortPlan;
import com.qualara.ac.stpscore.base.STPScoreXMLParser;
import com.qualara.ac.stpscore.parameters.STPScoreSettings;
import com.qualara.ac.stpscore.parameters.STPScoreSupportedParameters;
import com.qualara.analyticframework.api.ComponentOutput;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.StreamExecutor;
import com.qualara.analyticframework.api.StreamExecutorService;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.ContainerConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.directorapi.ContainerConsumerDirector;
import com.qualara.analyticframework.directorapi.ContainerProducerDirector;
import com.qualara.analyticframework.directorapi.DataModelConsumer;
import com.qualara.analyticframework.directorapi.DataModelProducer;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.ExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;
import com.qualara.utilities.io.IOUtils;

import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Director for STP scoring. getExecutionPlan returns a sort plan that runs the mapper and reducer.
 * postAnalyze then runs a separate one-component "scoring" stream and exposes its first output as
 * this director's container channel.
 */
public class STPScoreIterativeExecutionDirector implements ExecutionDirector, DataModelConsumer, ContainerConsumerDirector,
		ContainerProducerDirector, DataModelProducer {
	
	private static final Logger log = Logger.getLogger(STPScoreIterativeExecutionDirector.class);
	
	/**
	 * The current state of the STPScoreIterativeExecutionDirector.
	 */
	private ACConstants.State state = ACConstants.State.Loaded;

	/**
	 * Member variable for storing AC Logger.
	 */
	private ACMRJobsLog acLog = new ACMRJobsLog();
		
	/**
	 * Input container channel for this ACComponent (can be null).
	 */
	private ContainerChannel inputContainer = null;
	
	/**
   	 * Member variable for storing the input datamodel of the component.
   	 */
	private DataModel dataModel = null;

	/**
	 * Member variable for storing the varlist.
	 */
	private VarList varList = null;
		
	/**
	 * Member variable for the STPScoreParser.
	 */
	private STPScoreXMLParser xmlParser = null;

	/**
	 * Member variable for storing the settings object.
	 */
	private STPScoreSettings settings = new STPScoreSettings();
    
	/**
	 * Mutable parameters object for this ACDirector
	 */
    private MutableParameters mutableParams;
	
	/**
	 * STPScoreExecutionDirector has one output - predictions.
	 */
	private ContainerChannel containerChannelOutput;
    
	/**
	 * Used for exposing MR Jobs for truly executing algorithms.
	 */
	private StreamExecutorService executorService;

    @Override
    public DirectorDescriptor getDescriptor() {
        return new ACDirectorDescriptor(
                "stp", 
                "score", 
                "iterative director component of STPScore engine",
                STPScoreSupportedParameters.getSupportedParameters()
                );
    }
    
    @Override
    public void init(Parameters parameters, DirectorContext context) {
    	Parameters params = parameters;
    	
    	//Fetch the parameters from the UI.
    	mutableParams = new MutableParameters(params);
		
		//get the executor service: used for exposing MR Jobs for truly executing algorithms.
		executorService = context.getStreamExecutorService();
        
        // Precondition: setContainers must run before init, because it creates xmlParser.
        // Otherwise the dereference below throws NullPointerException, which the generic catch
        // reports as UNKNOWN_ERROR. dataModel likewise comes from an earlier setDataModel call.
        try {
        	// Set before the work so a successful init leaves Initialized; both catch blocks
        	// overwrite it with Failed.
        	state = ACConstants.State.Initialized;
        	
            /*
             * VarList is used for working with the fields from a DataModel
             * (to categorize them according to various types of criterias).
             */
            varList = VarListHelper.createVarList(dataModel, mutableParams);
            // Settings receive the parameters, time field and locations only when enableScore
            // accepts the VarList. Otherwise they keep their defaults, and getExecutionPlan still
            // builds its plan from them.
            if (xmlParser.enableScore(varList)) {
	            /*
	             * Add the VarList information and the other parameters to the settings.
	             * Add a list of locations to look for.
	             */
	            settings.parseParameters(mutableParams, varList);
	            settings.setTimeIndex(xmlParser.getTimeField());
	            settings.setLocations(xmlParser.getLocations());
            }
        } catch (ACException acEx) {
            this.state = ACConstants.State.Failed;
            if (log.isEnabledFor(Level.ERROR)) {
        	    log.error("Error occured while initializing: " + acEx);
            }
            
            // An ACException is rethrown unchanged to keep its own message; anything else is
            // wrapped below.
            throw acEx;
        } catch (Exception ex) {
        	this.state = ACConstants.State.Failed;
            if (log.isEnabledFor(Level.ERROR)) {
        	    log.error("Unknown error occured while initializing: " + ex);
            }
            throw new ACException(ex, ACMessages.UNKNOWN_ERROR);
        }		
    }

    @Override
	public void setContainers(ContainerChannel containerChannel) {
		inputContainer = containerChannel;
		xmlParser = new STPScoreXMLParser(inputContainer);
	}
    
    @Override
	public void setDataModel(DataModel dataModel) {
		this.dataModel = dataModel;
	}
    
	/**
	 * Opens the MR job log that postAnalyze closes with endOfMRComputation. The plan's IdGroup
	 * names the mapper and reducer descriptors "score_mapper" and "score_reducer". Its stream id
	 * "0" must parse as an integer, because the sort plan gives the scoring component the id
	 * stream id + 1.
	 */
	@Override
	public ExecutionPlan getExecutionPlan() {

		/*
		 * Start the log gathering for MR Job.
		 */
		acLog.startMRJob("splitSortDataToScore");

		/*
		 * AC Modules ID, needed for split the data into data partitions.
		 */
		IdGroup idGroup = new IdGroup("stp", "score_mapper", "score_reducer", "0"); 
		
		
		/* 
		 * Create an STPScore Sort plan.
		 */
		return new STPScoreSortPlan(
				idGroup,
				settings.getParameters(), 
				inputContainer,
				settings.getSortingFields(true), 
				settings.getSecondarySortingFields(true),
				settings.isDumpSplitData()
				);
	}

	/**
	 * Create an execution stream based on the MutableParameters that are passed.
	 * @param params MutableParameters
	 * @return ExecutionStream
	 */
	@SuppressWarnings("serial")
	private ExecutionStream createExecutionStream(MutableParameters params) {
		//Creating the stream
        ExecutionStream.Builder builder = new ExecutionStream.Builder();
        
        //Add one STPScoring component to the stream.
        builder.setComponents(new Components(ComponentUtils.createStreamComponent("0", "scoring", "scoring", STPScoreSettings.withScoringDefaults(params))));
        //Connecting component with id 0 to the container.
        builder.setContainerConnections(new ContainerConnections().connect("0", "application"));
        // The scoring component takes no record data, only the input container mapped below.
        builder.setDataConnections(null);
                
        /*
         * Connect the inputContainer to the Id(0) of our Component "STPScore".
         */
        IdMapping<ContainerChannel> idMapping = new IdMapping<ContainerChannel>(){
        	{
        		// The key "0" must equal the component id given to createStreamComponent above, or
        		// the container reaches no component.
        		mapId("0", inputContainer);
        	}
        };
        
        builder.setApplicationInputContainers(idMapping);
        // The scoring component reads the model from the container; its records are none, in the
        // data model of the input.
        builder.setApplicationInputData(new IdMapping<TraversableBuilder<RecordChannel>>("0",
                AFUtils.toTraversableBuilder(Collections.<RecordChannel>singletonList(new RecordChannel() {
                    public String getName() {
                        return "noRecords";
                    }

                    public DataModel getDataModel() {
                        return dataModel;
                    }

                    public RecordIterator getRecordIterator() {
                        return new RecordIterator() {
                            public boolean hasNext() {
                                return false;
                            }

                            public Record next() {
                                throw new NoSuchElementException();
                            }

                            public float getProgress() {
                                return 1f;
                            }
                        };
                    }
                }))));
        
        return builder.build();
	}
    
    @Override
	public DirectorExecutionResults postAnalyze(DirectorExecutionResults results) {
		
    	if (log.isDebugEnabled() && log.isEnabledFor(Level.DEBUG)) {
            log.debug("postAnalyze - mutableParams is: " + mutableParams.toString());
    	}
    	
    	/*
    	 * Compute the outputs of the stream and return the results
    	 */
    	acLog.endOfMRComputation(); 
    	
        ExecutionStream execution = createExecutionStream(mutableParams);
        StreamExecutor streamExecutor = executorService.build(execution);        

        IdMapping<ComponentOutput> outputs = streamExecutor.getOutputs();

        // Only the first component output is used. If the stream yields none,
        // containerChannelOutput stays null.
        Iterator<ComponentOutput> iter = outputs.getItems().iterator();        
        //getting the outputs from Reduce
        if(iter.hasNext()) containerChannelOutput = iter.next().getContainerChannel();
        
        acLog.endOfContoller(); 
		// Set after the output channel is captured and before the log is dumped.
		state = ACConstants.State.Finished;
		
		acLog.dumpLogInfo();
		
		/*
		 * There is no need to extend standard results with the model container channel
		 */
		return results;
	}
    
    @Override
	public ContainerChannel getContainerChannel() {
		// Null until postAnalyze has run and produced at least one output.
		return containerChannelOutput;
	}
    
	/**
	 * Suggests an output data model before execution by reading the model XML from the input
	 * containers. It returns null when there is no input container, no iterator, or no container
	 * yielding a model.
	 */
	@Override
	public DataModel getDataModel() {

		/*
		 * Local variable for storing the result's datamodel.
		 */
		DataModel finalOutputDataModel = null;
		
		/*
		 * If there is an input container holding the model, we create a suggested outputdatamodel for the result.
		 * This is an early estimate of the model.
		 */
		ScoreSettings settings = new ScoreSettings() {
			{
				// This local ScoreSettings hides the STPScoreSettings field for the rest of this
				// method.
				bOutputAll = true;
			}
		};
		ScoreModel stpModel;
		boolean findSTP = false; // have we found the model XML already?
		
		
		if (inputContainer != null) {
			final ContainerIterator iterator = inputContainer.getContainerIterator();
			
			if (iterator != null) {
				STPScoreXMLParser parser = new STPScoreXMLParser();
				InputStream stpXML;
				
				// Stops at the first container whose XML produces a non-null model; later
				// containers are never opened.
				while (!findSTP && iterator.hasNext()) {
					ReadableContainer container = iterator.next();
					container.open();
					try {
					if ((stpXML = parser.findSTPXML(container)) != null) {
						stpModel = ModelFactory.createModel(stpXML, settings);
						if (stpModel != null) {
							findSTP = true;
							// The suggested output is derived from the input data model set
							// through setDataModel.
							finalOutputDataModel = stpModel.getOutputDataModel(dataModel);
						}
					}				
					} finally {
						// Each inspected container is closed whether or not it held the model.
						IOUtils.close(container);
					}
				}
			}
		}

		if (log.isDebugEnabled()) {
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("Score output data model: ");			
			}
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug(finalOutputDataModel != null ? finalOutputDataModel.toXmlString() : null);
			}
		}
		
		/*
		 * Return the suggested output datamodel
		 */
		return finalOutputDataModel;
	}
}
