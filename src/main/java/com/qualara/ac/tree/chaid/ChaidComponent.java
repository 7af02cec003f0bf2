/*
 * Builds a CHAID tree inside one component by running the mapper and reducer steps locally in a
 * loop, then writes the model out as PMML and StatXML containers. The framework calls init first
 * and then setInputData, which parses the parameters against the input channel's data model and
 * drives runLocalMode. Once state is Finished, getContainerChannel hands out the two containers.
 * One long-lived ChaidTreeAlgorithm holds the tree, while each pass builds fresh algorithm objects
 * for the mapper and the reducer and passes data between them through named custom record
 * channels. cancel and the growth loop share cancelInfo, and getProgress reads the progress object
 * that runLocalMode replaces.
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
import com.qualara.ac.tree.chaid.base.ProgressReport;
import com.qualara.ac.tree.chaid.base.Utility;
import com.qualara.ac.tree.chaid.parameter.ParametersParser;
import com.qualara.ac.tree.chaid.parameter.Settings;
import com.qualara.ac.tree.chaid.parameter.SupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.CustomRecordChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.ContainerProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.control.Progressable;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The loose component mode of CHAID tree engine
 *
 */
public class ChaidComponent implements AnalyticComponent, ContainerProducer,
		Progressable {
	
	private static final Logger log = Logger.getLogger(ChaidComponent.class);

	/**
	 * Set by init; it supplies the application info to every algorithm instance and the container
	 * service that export uses.
	 */
	private ComponentContext context = null;

	private Parameters parameters = null;

	// recordChannel is the input
	private RecordChannel recordChannel = null;
	
	/**
	 * Taken from the input channel in setInputData; its data summaries seed the root node, and it
	 * is passed again to the StatXML export.
	 */
	private DataModel dataModel = null;
	
	/**
	 * Built from dataModel and parameters, and shared by the parameter parser and every algorithm
	 * instance created here.
	 */
	private VarList varList = null;

	/**
	 * getContainerChannel builds a channel only when this is Finished.
	 */
	private State state = State.Loaded;

	/**
	 * Shared with every ChaidTreeAlgorithm created here, so one cancel reaches the mapper, the
	 * reducer and the tree growth alike.
	 */
	private CancelInfo cancelInfo = new CancelInfo();

	/**
	 * Replaced in runLocalMode by an instance sized for the configured tree depth; getProgress
	 * reads whichever instance is current.
	 */
	private ProgressReport progress = new ProgressReport(61.0F);

	/**
	 * Filled by export, with the PMML container first and the StatXML container second.
	 */
	private List<ReadableContainer> outputContainer = new ArrayList<ReadableContainer>();
	
	/**
	 * Filled by ParametersParser in setInputData before runLocalMode reads the maximum tree depth
	 * from it.
	 */
	private Settings setting = new Settings();
	
	/**
	 * Holds the init time in milliseconds until release turns it into elapsed seconds.
	 */
	private long elapsedTime = 0;

	/*
	 * (non Javadoc)
	 * 
	 * @see
	 * com.qualara.utilities.control.Cancelable#cancel()
	 */
	public void cancel() {
		// Setting the shared flag lets the growth loop stop at its next checkCancel.
		state = State.Canceled;
		cancelInfo.setCancel();

	}

	public ComponentDescriptor getDescriptor() {
		// The name chaid_ is distinct from the mapper component's chaid_mapper and the director's
		// chaid.
		return new ACComponentDescriptor("tree", "chaid_",
				"CHAID tree engine", SupportedParameters
						.getSupportedParameters());
	}

	/*
	 * (non Javadoc)
	 * 
	 * @see
	 * com.qualara.analyticframework.componentapi.AnalyticComponent#init(com.qualara.analyticframework
	 * .componentapi.ComponentContext,
	 * com.qualara.analyticframework.api.parameters.Parameters)
	 */
	public void init(ComponentContext context, Parameters parameters) {
		this.context = context;
		this.parameters = parameters;
		state = State.Initialized;
		elapsedTime = System.currentTimeMillis();
	}

	public void release() {
		// Integer division truncates, so 125400 ms since init is logged as 125 seconds.
		long t = (System.currentTimeMillis() - elapsedTime) / 1000;
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("elapsed time: " + t + " seconds");
		}
	}

	/*
	 * (non Javadoc)
	 * 
	 * @see
	 * com.qualara.analyticframework.componentapi.componenttype.ContainerProducer#setInputContainers(
	 * com.qualara.analyticframework.api.TraversableBuilder)
	 */
	public void setInputContainers(
			TraversableBuilder<ContainerChannel> inputContainers) {
		// Input containers are ignored; all input comes from the record channels.
		return;
	}
	
	/*
	 * (non Javadoc)
	 * 
	 * @see
	 * com.qualara.analyticframework.componentapi.AnalyticComponent#setInputData(com.qualara.analyticframework
	 * .api.TraversableBuilder)
	 */
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("setInputData()");
		}
		try {
			// Custom record channels are dropped, and only the first remaining channel is used as
			// training data.
			Traversable<RecordChannel> it = AFUtils
					.filterOutCustomRecordChannels(inputData);
			if (!it.hasNext()) {
				throw new ACException(ACMessages.RECORD_CHANNEL_ERROR);
			}
			recordChannel = it.next();
			
			dataModel = recordChannel.getDataModel();
			varList = VarListHelper.createVarList(dataModel, parameters);
			// This iterator only checks that the data is not empty; the mapper later reads the
			// records through recordChannel itself.
			RecordIterator iter = recordChannel.getRecordIterator();
			if (!iter.hasNext()) {
				throw new ACException(ACMessages.RECORD_NO_RECORD);
			}
			
			// Parsing needs varList, so it must come after createVarList, and it must come before
			// runLocalMode, which reads the settings.
			ParametersParser.parse(setting, parameters, varList);
			runLocalMode();
			
		} catch (ACException e) {
			// Errors are reported to the framework rather than rethrown; an ACException from a
			// failed XML export also ends up here.
			state = State.Failed;
			Utility.reportErrorToAF(e, "setInputData", log);

		} catch (Exception e) {
			// something is wrong here...
			state = State.Failed;
			// Any other exception is wrapped as an unknown error before it is reported.
			Utility.reportErrorToAF(new ACException(e,
					ACMessages.UNKNOWN_ERROR), "setInputData", log);
		}

		state = State.Finished;
		progress.setProgress(1.0f);

		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("setInputData() end");
		}
	}
	
	/*
	 * Control the overall process of the CHAID engine, i.e. to initialize the tree algorithm,
	 * let it grow by one level until it stopped at leaf nodes, and export model XMLs.
	 */
	private void runLocalMode() {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("runLocalMode()");
		}
		state = State.Running;

		// Depth times three plus one matches the three updateProgress calls in each loop pass plus
		// the one after export; a maximum depth of 5 gives 16.
		progress = new ProgressReport(setting.getMaxTreeDepth() * 3 + 1);
		// This instance keeps the tree across passes; the mapper and reducer below each get a
		// fresh instance with the same settings and cancel flag.
		ChaidTreeAlgorithm algorithm = new ChaidTreeAlgorithm(setting, varList,
				cancelInfo, context.getApplicationInfo());

		// let metadata summary info (dataModel) create the root node
		algorithm.createRootNode(dataModel.getDataSummaries());
		
		// Each pass grows the tree by one level, until growTreeByOneLevel reports that growth
		// should stop.
		boolean stop = false;
		while(!stop) {
			Utility.checkCancel(cancelInfo);
			// The mapper input comes from the tree's current state, so it changes on each pass.
			ACSerializable mapperInput = algorithm.getMapperInput();
			
			// pass data between the mapper and reducer steps in CustomRecordChannels,
			// simulating a MapReduce run locally
			CustomRecordChannel mapperSharedData = RecordChannelHelper.generateCustomRecordChannel(
					"mapSharedDataChannel", "key", mapperInput);
			
			// The mapper reads the shared data, scans the whole training channel and returns
			// results keyed by string.
			ChaidTreeAlgorithm mapperAlgorithm = new ChaidTreeAlgorithm(setting, varList,
					cancelInfo, context.getApplicationInfo());
			
			Map<String, ACSerializable> mapperResult =
					mapperAlgorithm.runMapper(mapperSharedData.getRecordIterator(), recordChannel);
			// Dropping the reference lets the mapper instance be collected before the reducer
			// runs.
			mapperAlgorithm = null;
			progress.updateProgress();
			
			CustomRecordChannel mapperResultRecord =
					RecordChannelHelper.generateCustomRecordChannel("mapResultsChannel", mapperResult);
			ChaidTreeAlgorithm reducerAlgorithm = new ChaidTreeAlgorithm(setting, varList,
					cancelInfo, context.getApplicationInfo());
			// The reducer works only on the mapper's keyed results, which it reads back from the
			// custom channel.
			Map<String, ACSerializable> reducerResult = reducerAlgorithm.runReducer(mapperResultRecord.getRecordIterator());
			
			CustomRecordChannel reducerResultRecord =
					RecordChannelHelper.generateCustomRecordChannel("redResultsChannel", reducerResult);
			reducerAlgorithm = null;
			
			progress.updateProgress();
			// The reducer output drives the main algorithm's growth, and a true result ends the
			// loop.
			stop = algorithm.growTreeByOneLevel(reducerResultRecord.getRecordIterator());
			progress.updateProgress();
		}
		
		// Runs once, after growth stops and before the model is written.
		algorithm.postModelBuild();
		
		// export PMML to output container
		export(algorithm);
		
		progress.updateProgress();
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("runLocalMode() end");
		}
	}
	
	/**
	 * Export the learned CHAID tree model to output containers
	 */
	private void export(ChaidTreeAlgorithm algorithm) {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("export()");
		}
		// Both containers are created before any writing starts, so a failure in either export can
		// close both.
		Tuple2<WritableContainer, OutputStream> pmmlOutput = Utility
				.createOutputContainer(context.getContainerService(),
						"PMML", MimeType.APPLICATION_VND_SPSS_PMML_XML);
		Tuple2<WritableContainer, OutputStream> statXMLOutput = Utility
				.createOutputContainer(context.getContainerService(),
						"StatXML", MimeType.APPLICATION_VND_SPSS_STAT_XML);
		// Records whether the PMML stream and container are already closed, so the failure path
		// does not close them a second time.
		boolean pmmlClosed = false;
		try {
			algorithm.exportPMML(pmmlOutput._2());
			pmmlOutput._2().close();
			pmmlOutput._1().close();
			pmmlClosed = true;
			
			algorithm.exportStatXML(statXMLOutput._2(), dataModel, parameters);
			statXMLOutput._2().close();
			statXMLOutput._1().close();
			// Finished is set only after both outputs have been written and closed.
			state = State.Finished;
		} catch (Exception e) {
			if (!pmmlClosed) {
				IOUtils.close(pmmlOutput._2(), pmmlOutput._1());
			}
			IOUtils.close(statXMLOutput._2(), statXMLOutput._1());
			// Wrapped as an XML export error and rethrown to setInputData, which reports it; in
			// that case neither container is added to outputContainer.
			throw new ACException(e, ACMessages.XML_EXPORT_ERROR);
		}
		// Containers are added only after a successful export, PMML first.
		outputContainer.add(pmmlOutput._1().asReadableContainer());
		outputContainer.add(statXMLOutput._1().asReadableContainer());
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("export() end");
		}
	}

	public ContainerChannel getContainerChannel() {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("getContainerChannel()");
		}

		ContainerChannel channel = null;

		// Before Finished, the method returns null rather than an empty channel.
		if (State.Finished == state) {
			// The iterator is made once per channel, so every ContainerIterator from this channel
			// shares it and each container is handed out only once.
			final Iterator<ReadableContainer> itr = outputContainer.iterator();
			channel = new ContainerChannel() {
				public ContainerIterator getContainerIterator() {

					return new ContainerIterator() {

						public float getProgress() {
							// The containers are complete by the time the channel exists, so
							// progress is always full.
							return 1.0f;
						}

						public ReadableContainer next() {
							return itr.next();
						}

						public boolean hasNext() {
							return itr.hasNext();
						}

					};
				}

				public String getName() {
					return "TE_OutputContainerChannel";
				}
			};

			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("getContainerChannel() end");
			}
		} else {
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("getContainerChannel() end empty");
			}
		}

		return channel;
	}

	/*
	 * (non Javadoc)
	 * 
	 * @see
	 * com.qualara.utilities.control.Progressable#getProgress()
	 */
	public float getProgress() {
		// Reports from the current progress object, which runLocalMode replaces when training
		// starts.
		return progress.report();
	}

}
