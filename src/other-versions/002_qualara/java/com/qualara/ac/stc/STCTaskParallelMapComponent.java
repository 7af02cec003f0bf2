/*
 * Takes one task of a parallel spatial-temporal cluster job. It reads the "jobType" parameter in
 * init, then sorts incoming record channels by name in setInputData into shared data, instructions
 * and a data input, and runs the mapper once a data input has arrived. For ESTIMATION jobs, record
 * and container output both come from an EstimationMapper. Other job types expose a record channel
 * built from mapperResult only when that map is set, and an empty container channel. Callers must
 * call init before setInputData, and setInputData before asking for output channels.
 */
package com.qualara.ac.stc;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.stc.base.MapReduceJob;
import com.qualara.ac.stc.estimation.EstimationMapper;
import com.qualara.ac.stc.settings.STCSettings;
import com.qualara.ac.stc.settings.STCSupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.ContainerProducer;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.control.Progressable;

import java.util.Map;

import org.apache.log4j.Logger;

public class STCTaskParallelMapComponent implements AnalyticComponent, RecordProducer, ContainerProducer, Progressable {
	private Parameters parameters;
	private DataModel dataModel = null;
	private static final Logger log = Logger.getLogger(STCTaskParallelMapComponent.class);
	private float progress = 0.0f;
	private VarList varList = null;
	/**
	 * PREPARE is the value until init replaces it with the value parsed from the "jobType"
	 * parameter.
	 */
	private MapReduceJob jobType = MapReduceJob.PREPARE;
	protected RecordChannel recordChannel;
	/**
	 * Moves Loaded, then Initialized when a data channel arrives, then Running, then Finished; an
	 * ACException during input handling sets Failed instead.
	 */
	private ACConstants.State state = ACConstants.State.Loaded;
	private ComponentContext context;
	private EstimationMapper estMapper;
	private RecordIterator recIter;
    private RecordChannel shareDataRecordChannel;
    private RecordChannel instructionRecordChannel;
    private Map<String, ACSerializable> mapperResult = null;
	   
	@Override
	public void cancel() {	
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		log.info("Enter getRecordChannels");
		return new Traversable<RecordChannel>(){

			// The traversal is single-shot: next() clears this flag, so at most one channel is
			// ever handed out.
			boolean hasNext = true;
			 
			@Override
			public boolean hasNext() {
				// For non-estimation jobs a null mapperResult means nothing is yielded; estimation
				// jobs always yield exactly one channel.
				if(jobType != MapReduceJob.ESTIMATION && mapperResult==null){
					hasNext = false;
				}
				
				return hasNext;
			}

			@Override
			public RecordChannel next() {
				hasNext = false;
				RecordChannel result = null;
				if (jobType == MapReduceJob.ESTIMATION) {
					// The mapper runs its estimation lazily here if it has not already run.
					result = estMapper.getRecordChannel();
				}else {    
					result =  RecordChannelHelper.generateCustomRecordChannelMultiChunks("mapResultsChannel", STCTaskParallelMapComponent.this.mapperResult);
				}
				
				return result;
			}
			
		};


	}

	@Override
	public ContainerChannel getContainerChannel() {
		log.info("Enter getContainerChannel");
		// Estimation jobs delegate to the mapper; every other job type gets a channel whose
		// iterator reports no containers.
		if (jobType == MapReduceJob.ESTIMATION) {
			return estMapper.getContainerChannel();
		}
		return new ContainerChannel(){
			

			@Override
			public ContainerIterator getContainerIterator() {
				return new ContainerIterator(){

					@Override
					public boolean hasNext() {
						return false;
					}

					@Override
					public ReadableContainer next() {
						return null;
					}

					@Override
					public float getProgress() {
						return 0.0f;
					}
					
				};
			}

			@Override
			public String getName() {
				return "estimationMapperOutputContainerChannel";
			}
			
		};
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		log.info("Enter getDescriptor");
		return new ACComponentDescriptor("stc", "stc_parallel_mapper", "mapper component of spatial temporal cluster",
                STCSupportedParameters.getSupportedParameters());
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		log.info("Enter init");
		this.context = context;
		
		// Store the parameters
		this.parameters = new Parameters(parameters);
        
        // The cast requires a "jobType" parameter holding a string value; otherwise this line
        // throws before jobType is set.
        StringParamValue value = (StringParamValue) this.parameters.getParameter("jobType").getValue();
        String jobTypeStr = value.getValue();
        jobType = MapReduceJob.fromString(jobTypeStr);
        
        if (jobType == MapReduceJob.ESTIMATION) {
        	// runMapper replaces this instance with a new one before initialising it, so this one
        	// only stands in until input arrives.
        	estMapper = new EstimationMapper();
        }
       
        log.info("init end");
	}

	@Override
	public void release() {
	
	}

	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
		//not used
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		log.info("Enter setInputData");
    	try {
    		// Custom record channels are removed first, so only ordinary input channels are routed
    		// below.
    		Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(inputData);
    	
    		while (iter.hasNext()) {
    			   			
    			recordChannel = iter.next();   			
    			String name = recordChannel.getName();
    			log.info("Current channel name: " + name);
    			// Routing is by exact channel name; any other name counts as the data input, and
    			// if there are several, the last one overwrites dataModel, recIter and varList.
    			if (name.equals("mapSharedDataChannel")) {
    				shareDataRecordChannel = recordChannel;
    			} else if (name.equals("mapInstructions")) {
    				instructionRecordChannel = recordChannel;
    			} else {    				
	   				dataModel = recordChannel.getDataModel();
	   				recIter = recordChannel.getRecordIterator();
	   				varList = VarListHelper.createVarList(dataModel, this.parameters);
	   				state = ACConstants.State.Initialized;	
    			}
    		}
    		
    		// The mapper runs only if a data channel was seen; with only shared-data or
    		// instruction channels, state stays Loaded and nothing runs.
    		if(state == ACConstants.State.Initialized){
				state = ACConstants.State.Running;
				runMapper();		
				state = ACConstants.State.Finished;		
			}
    		
    	} catch (ACException e) {
			state = ACConstants.State.Failed;
			log.info("Error occurred:" + e);
			// The failure is logged and rethrown unchanged; any other exception is wrapped as
			// UNKNOWN_ERROR without changing state.
			throw e;

    	} catch (Exception e) {
    		throw new ACException(e, ACMessages.UNKNOWN_ERROR);
    	}
    	log.info("setInputData end");
    }
	
	private void runMapper() {
		log.info("Run mapper algorithm.");
		// Parses and validates the settings against the variable list and data model first, so
		// invalid parameters throw before any mapper work.
		STCSettings settings = new STCSettings();
		settings.parseAndValidation(parameters, varList, dataModel);

		if (jobType == MapReduceJob.ESTIMATION) {
			estMapper = new EstimationMapper();
			// The order matters: initMapper loads the shared data, setInstruction loads the
			// thetas, and only then can processRecords run the estimation that needs both.
			estMapper.initMapper(context, parameters, varList, dataModel, shareDataRecordChannel);
			estMapper.setInstruction(instructionRecordChannel);
			estMapper.processRecords(recIter);
		}
		log.info("Finish run mapper algorithm.");
	}
	


	@Override
	public float getProgress() {
		return progress;
	}

}
