/*
 * Drives PPM scoring within the analytic framework. setContainers builds an XML parser over the
 * input containers, and setDataModel keeps the input data model. init needs both: it builds a
 * variable list and, if the parser reports that the stored model can score it, fills the score
 * settings with parameters, the time field and the locations. getExecutionPlan turns those
 * settings into a sorting plan, and postAnalyze closes the job log. getDataModel separately opens
 * the input containers to find a model that describes the output fields.
 */
package com.qualara.ac.ppmscore;

import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.mr.ACMRJobsLog;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.settings.ScoreSettings;
import com.qualara.ac.acpmml.util.ModelFactory;
import com.qualara.ac.ppmscore.base.PPMScorePlan;
import com.qualara.ac.ppmscore.base.PPMScoreXMLParser;
import com.qualara.ac.ppmscore.settings.PPMScoreSettings;
import com.qualara.ac.ppmscore.settings.PPMScoreSupportedParameters;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.StreamExecutorService;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.ContainerConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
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
import com.qualara.utilities.io.IOUtils;

import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * Execution director of the PPMScore engine
 *
 */
public class PPMScoreExecutionDirector implements ExecutionDirector,
		DataModelConsumer, ContainerConsumerDirector,
		ContainerProducerDirector, DataModelProducer{

	private static final Logger log = Logger.getLogger(PPMScoreExecutionDirector.class);
	/**
	 * Moves from Loaded to Initialized in init, to Failed if init throws, and to Finished in
	 * postAnalyze.
	 */
	private ACConstants.State state = ACConstants.State.Loaded;

	private ACMRJobsLog acLog = new ACMRJobsLog();
	private ContainerChannel inputContainer = null;
	private DataModel dataModel = null;
	private VarList varList = null;
	private PPMScoreXMLParser xmlParser = null;
	/**
	 * Created up front, so if enableScore returns false, getExecutionPlan works from these default
	 * settings.
	 */
	private PPMScoreSettings settings = new PPMScoreSettings();

	private MutableParameters mutableParams;
	private StreamExecutorService executorService;
	private ContainerChannel containerChannelOutput;

	@Override
	public DirectorDescriptor getDescriptor() {
		log.debug("getDescriptor");
		return new ACDirectorDescriptor("ppm", "score", "director component of PPMScore engine",
				PPMScoreSupportedParameters.getSupportedParameters());
	}

	@Override
	public void init(Parameters parameters, DirectorContext context) {
		log.debug("init");
		mutableParams = new MutableParameters(parameters);
		executorService = context.getStreamExecutorService();
		try {
			state = ACConstants.State.Initialized;
			// Needs dataModel from setDataModel and, on the next line, xmlParser from
			// setContainers. If either is missing, the exception lands in the generic handler and
			// the state becomes Failed.
			varList = VarListHelper.createVarList(dataModel, mutableParams);
			// Settings are parsed only when the input is scorable; otherwise init completes
			// without error and the settings keep their defaults.
			if(xmlParser.enableScore(varList)){
				settings.parseParameters(mutableParams, varList);
				settings.setTimeIndex(xmlParser.getTimeField());
				settings.setLocations(xmlParser.getLocations());
				log.debug("enable to score input dataset");
			}
		} catch (ACException e) {
			state = ACConstants.State.Failed;
			log.error("Error occured while initializing: " + e);
			throw e;
		} catch (Exception e) {
			state = ACConstants.State.Failed;
			log.error("Unknown error occured while initializing: " + e);
			throw new ACException(e, ACMessages.UNKNOWN_ERROR);
		}
	}

	@Override
	public void setContainers(ContainerChannel containerChannel) {
		log.debug("setContainers");
		inputContainer = containerChannel;
		xmlParser = new PPMScoreXMLParser(inputContainer);
		log.debug("parse ppm.xml");
	}

	@Override
	public void setDataModel(DataModel dataModel) {
		log.debug("setDataModel");
		this.dataModel = dataModel;
	}

	@Override
	public ExecutionPlan getExecutionPlan() {
		log.debug("getExecutionPlan");
		// Opens the job log entry that postAnalyze later closes with endOfMRComputation.
		acLog.startMRJob("splitSortDataToScore");
		return  new PPMScorePlan( settings.getParameters()
				, inputContainer
				, settings.getSortingFields(true)
				, settings.getSecondarySortingFields(true));
	}

	/**
	 * Builds a stream with one scoring component, id 0. Its container input is connected to the
	 * application input, which maps to inputContainer, and no data connections or input data are
	 * set.
	 */
	private ExecutionStream createExecutionStream(MutableParameters params){
		ExecutionStream.Builder builder = new ExecutionStream.Builder();

		final String TRANSFORM_ID = "0",
					 INPUT_MAPPING_ID = "application";

		builder.setComponents(new Components(ComponentUtils.createStreamComponent(
				TRANSFORM_ID,
				"scoring",
				"scoring", params) ));

		builder.setContainerConnections(
				new ContainerConnections().connect(TRANSFORM_ID, INPUT_MAPPING_ID) );

		builder.setDataConnections(null);

		// An anonymous IdMapping subclass registers the mapping in its instance initializer and
		// captures inputContainer from this director.
		IdMapping<ContainerChannel> idMapping = new IdMapping<ContainerChannel>() {{
			mapId(TRANSFORM_ID, inputContainer);
		}};

		builder.setApplicationInputContainers(idMapping);
		builder.setApplicationInputData(null);
		return builder.build();
	}

	@Override
	public DirectorExecutionResults postAnalyze(DirectorExecutionResults results) {
		log.debug("postAnalyze");
		log.debug("postAnalyze - mutableParams is: " + mutableParams.toString());
		// Closes the job log in order, computation then controller, before dumping it. The results
		// are returned unchanged.
		acLog.endOfMRComputation();
		acLog.endOfContoller();
		state = ACConstants.State.Finished;
		acLog.dumpLogInfo();
		return results;
	}

	@Override
	public ContainerChannel getContainerChannel() {
		return containerChannelOutput;
	}

	@Override
	public DataModel getDataModel() {
		// IMP: PPMScore only update input data model if found input stp within
		log.debug("getDataModel");
		DataModel finalOutputDataModel = null;

		// An anonymous subclass sets bOutputAll before the settings reach ModelFactory.
		ScoreSettings settings = new ScoreSettings(){{
			bOutputAll = true;
		}};

		// Loop to find stp file to load
		boolean findSTP = false;

		if(inputContainer != null){
			ContainerIterator iterator = inputContainer.getContainerIterator();
			if(iterator != null){
				PPMScoreXMLParser parser = new PPMScoreXMLParser();
				// Stops at the first container whose PPM XML yields a model; if none does, the
				// method returns null.
				while(!findSTP && iterator.hasNext()){
					ReadableContainer container = iterator.next();
					// Each opened container is closed in the finally block, both when parsing
					// throws and when a model is found.
					container.open();
					try {
					InputStream ppmXML = parser.findPPMXML(container);
					if(ppmXML != null){
						ScoreModel ppmModel = ModelFactory.createModel( ppmXML, settings);
						if(ppmModel != null){
							findSTP = true;
							// The output model is derived from the data model passed to
							// setDataModel.
							finalOutputDataModel = ppmModel.getOutputDataModel(dataModel);
						}
					}
					} finally {
						IOUtils.close(container);
					}
				}
			}
		}
		// toXmlString runs only when debug logging is on.
		if (log.isDebugEnabled())
		{
			log.debug("Score output data model: ");
			if (finalOutputDataModel != null) {
				log.debug(finalOutputDataModel.toXmlString());
			}
		}
		return finalOutputDataModel;
	}


}
