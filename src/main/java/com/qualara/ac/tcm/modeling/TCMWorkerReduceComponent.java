/*
 * Reduces mapper output into a model result and hands it back as one custom record channel. The
 * framework calls init, which stores parameters, then setInputContainers, which parses the
 * containers, and setInputData, which moves the state to Running and keeps the data. The model is
 * only built when getRecordChannels is called in the Running state. buildModel reads the variable
 * list from the shared channel, parses the settings, runs the ModelBuilder reducer and stores its
 * map in redResult. setInputContainers must have run before that build, because buildModel reads
 * the parser and then closes it.
 */
package com.qualara.ac.tcm.modeling;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acbase.RecordChannelHelper;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.tcm.modeling.model.ModelBuilder;
import com.qualara.ac.tcm.modeling.output.InputContainerParser;
import com.qualara.ac.tcm.modeling.parameter.ParameterParser;
import com.qualara.ac.tcm.modeling.parameter.Settings;
import com.qualara.ac.tcm.modeling.parameter.SupportedParameter;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datarecord.Record;
import com.qualara.utilities.control.Progressable;

import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class TCMWorkerReduceComponent implements AnalyticComponent, Progressable, RecordProducer {
	private static final Logger 		log = Logger.getLogger(TCMWorkerReduceComponent.class);
	/**
	 * The state moves from Loaded to Initialized, Running and then Finished, and cancel() can set
	 * Canceled at any point.
	 */
	private ACConstants.State 			state = ACConstants.State.Loaded;
	private float 						progress = 0.0F;
	/**
	 * This is the same CancelInfo instance that is passed to ModelBuilder, so cancel() can reach a
	 * reduce that is already running.
	 */
	private CancelInfo 					cancelInfo = new CancelInfo();
	private Parameters 					parameters;
	private Settings					setting = new Settings();
	private InputContainerParser 		inputContainerParser = null;
	private TraversableBuilder<RecordChannel>	inputData = null;
	/**
	 * Stays null until buildModel has run.
	 */
	private Map<String, ACSerializable> redResult = null;

	@Override
	public void			cancel() {
		cancelInfo.setCancel();
		state = ACConstants.State.Canceled;
	}
	
	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		// Only the first call in the Running state builds the model. A later call finds the state
		// Finished and returns the stored redResult again without rebuilding.
		if (state == ACConstants.State.Running) {
			Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(inputData);														//.XXX: Filter out custom record channels
			
			buildModel(iter);
			
			progress = 1.0F;
			state = ACConstants.State.Finished;
		}

		// The returned traversable yields exactly one channel, named redResultsChannel, and after
		// that hasNext is false.
		return new Traversable<RecordChannel>() {
			boolean hasNext = true;
			@Override
			public boolean hasNext() {
				return hasNext;
			}

			@Override
			public RecordChannel next() {
				log.trace("+");
				hasNext = false;
				return RecordChannelHelper.generateCustomRecordChannel("redResultsChannel", redResult);
			}
		};
	}

	@Override
	public float getProgress() {
		return progress;
	}
	
	@Override
	public ComponentDescriptor	getDescriptor() {
		return 	new 		ACComponentDescriptor
		(
				"tcm"
				, "worker_reducer"
				, "reducer component of TCM worker"
				, SupportedParameter.getSupportedParameters()
		);
	}
	
	@Override
	public void					init(ComponentContext context, Parameters parameters) {
		// Moving to Initialized here is what allows setInputData to accept its data.
		this.parameters = parameters;
		state = ACConstants.State.Initialized;
	}
	
	@Override
	public void					release() {
		// Closes the parser only if buildModel has not already closed it and set it to null.
		if (inputContainerParser != null) {
			inputContainerParser.close();
			inputContainerParser = null;
		}
	}

	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
		log.trace("+");
		inputContainerParser = new InputContainerParser();
		inputContainerParser.parse(inputContainers);
		log.trace("-");
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		log.trace("+");
		// Outside the Initialized state the call is ignored. A second call, or one made before
		// init, leaves both state and inputData unchanged.
		if(state == ACConstants.State.Initialized){
			state = ACConstants.State.Running;
			this.inputData =  inputData;
		}
	}
	
	void 			buildModel(Traversable<RecordChannel> iter) {
		if(log.isEnabledFor(Level.DEBUG)){
			log.debug("+");
		}
		// Remains null if every channel is the shared one. If several other channels arrive, the
		// last one wins.
		RecordIterator mapResultIter = null;
		
		// Falls back to an empty VarList when no redSharedDataChannel is present.
		VarList varList = new VarList();
		// The reducer shared data channel carries the variable list; any other channel holds the mapper results
		while(iter.hasNext()) {
			RecordChannel channel = iter.next();
			String name = channel.getName();
			log.trace("currentChannelName: " + name);
			RecordIterator recordIterator = channel.getRecordIterator();
			if((name.equals("redSharedDataChannel"))){
				// Only the first record of the shared channel is deserialized.
				varList = ACSerializationUtils.readObject(VarList.class, recordIterator.next());
			}else{
				mapResultIter = recordIterator;
			}
		}
		
		ParameterParser parser = new ParameterParser();
		try {
			parser.parse(setting, parameters, varList, inputContainerParser.getInputContainerStream());
		} finally {
			// The parser is closed and cleared even when parse throws, so a later release() does
			// nothing.
			inputContainerParser.close();
			inputContainerParser = null;
		}
		
		// Progress reaches 0.05 once parsing is done, and getRecordChannels raises it to 1.0 after
		// the reduce.
		progress = 0.05F;
		
		ModelBuilder reducerAlgorithm = new ModelBuilder(setting, varList, cancelInfo);
		redResult = reducerAlgorithm.runReducer(mapResultIter);
		if(log.isEnabledFor(Level.DEBUG)){
			log.debug("-");
		}
	}
}
