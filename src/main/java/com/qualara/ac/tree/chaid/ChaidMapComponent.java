/*
 * Runs the CHAID mapper step as a separate component. setInputData finds the shared-data channel
 * and the training channel among its inputs, runs one mapper pass and keeps the keyed result.
 * getRecordChannels then returns that result as a single custom channel named mapResultsChannel.
 * init must come first, since setInputData does nothing unless state is Initialized, so a cancel
 * before it skips the run. Progress moves only from 0 to 0.05 and then to 1.
 */
package com.qualara.ac.tree.chaid;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants.State;
import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acbase.RecordChannelHelper;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.tree.chaid.base.Utility;
import com.qualara.ac.tree.chaid.parameter.ParametersParser;
import com.qualara.ac.tree.chaid.parameter.Settings;
import com.qualara.ac.tree.chaid.parameter.SupportedParameters;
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
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.control.Progressable;

import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The mapper component of loose component mode in CHAID tree engine.
 */
public class ChaidMapComponent implements AnalyticComponent, Progressable,
		RecordProducer {

	private static final Logger log = Logger.getLogger(ChaidMapComponent.class);

	private State state = State.Loaded;

	private float progress = 0.0F;

	private CancelInfo cancelInfo = new CancelInfo();

	private ComponentContext context = null;
	
	private Parameters parameters;
	
	private DataModel dataModel = null;
	
	private VarList varList = null;
	
	private Settings setting = new Settings();
	
	/**
	 * Null until runChaid finishes; getRecordChannels reads it when next is called, not when the
	 * traversable is made.
	 */
	private Map<String, ACSerializable> mapResult = null;

	public void cancel() {
		cancelInfo.setCancel();
		state = State.Canceled;
	}

	public Traversable<? extends RecordChannel> getRecordChannels() {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("getRecordChannels()");
		}
		return new Traversable<RecordChannel>() {
			// One-shot: the traversable yields exactly one channel, after which hasNext is false.
			boolean hasNext = true;

			public boolean hasNext() {
				return hasNext;
			}

			public RecordChannel next() {
				hasNext = false;
				// The name matches the one the local-mode driver uses for mapper results.
				return RecordChannelHelper.generateCustomRecordChannel("mapResultsChannel", mapResult);
			}
			
		};
	}

	public float getProgress() {
		return progress;
	}

	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("tree", "chaid_mapper",
				"mapper component of CHAID tree engine", SupportedParameters
						.getSupportedParameters());
	}

	public void init(ComponentContext context, Parameters parameters) {
		this.context = context;
		this.parameters = parameters;
		state = State.Initialized;
	}

	public void release() {
		;
	}

	public void setInputContainers(
			TraversableBuilder<ContainerChannel> inputContainers) {
		return;

	}

	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("setInputData()");
		}
		// Only a freshly initialized component runs; a second call, or a call after cancel,
		// returns at once.
		if(state != State.Initialized) {
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("setInputData() end");
			}
			return;
		}
		state = State.Running;
		try {

			// get the RecordChannels and run the mapper
			Traversable<RecordChannel> iter = 
					AFUtils.filterOutCustomRecordChannels(inputData);
			runChaid(iter);
		} catch (ACException e) {
			progress = 1.0F;
			state = State.Failed;
			Utility.reportErrorToAF(e, "setInputData", log);

		} catch (Exception e) {
			// something is wrong here...
			state = State.Failed;
			Utility.reportErrorToAF(new ACException(e,
					ACMessages.UNKNOWN_ERROR), "setInputData", log);
		}

		progress = 1.0F;
		state = State.Finished;

		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("setInputData() end");
		}
	}

	private void runChaid(Traversable<RecordChannel> iter) {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("runChaid()");
		}
		RecordIterator mapperSharedData = null;
		RecordChannel dataRecord = null;
		// get mapper record and data record
		while(iter.hasNext()) {
			RecordChannel ch = iter.next();
			String name = ch.getName();
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("Current channel name: " + name);
			}
			if (name.equals("mapSharedDataChannel")) {
				mapperSharedData = ch.getRecordIterator();
			} else {
				dataRecord = ch;
				
				dataModel = ch.getDataModel();
				// The variable list and settings are rebuilt from each training channel's data
				// model, so they match the channel passed to the mapper.
				varList = VarListHelper.createVarList(dataModel, parameters);
				
				ParametersParser.parse(setting, parameters, varList);
			}
		}
		
		// Marks that the inputs have been sorted; setInputData raises progress to 1 when it ends.
		progress = 0.05F;
		ChaidTreeAlgorithm mapperAlgorithm = new ChaidTreeAlgorithm(setting, varList, 
				cancelInfo, context.getApplicationInfo());
		// If no channel carries the shared-data name, runMapper receives null for it.
		mapResult = mapperAlgorithm.runMapper(mapperSharedData, dataRecord);
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("runChaid() end");
		}
	}

}
