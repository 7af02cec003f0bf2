/*
 * Drives PPMScore scoring. It takes the input containers holding the PPM model and the input data
 * model, turns the parameters into score settings, and supplies a plan that splits and sorts the
 * data. After that plan runs, it builds a one-component scoring stream whose first output becomes
 * this director's container channel. setContainers and setDataModel must come before init, which
 * reads the parser and the data model they store. getDataModel separately scans the containers for
 * the PPM XML to describe the output fields.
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
import com.qualara.analyticframework.api.ComponentOutput;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.StreamExecutor;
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
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * This class is the ExecutionDirector class of the PPMScore engine. It is responsible to
 * generate PPMScorePlan and create the final output.
 */
public class PPMScoreExecutionDirector implements ExecutionDirector, DataModelConsumer,
ContainerConsumerDirector, ContainerProducerDirector, DataModelProducer {
  private static final Logger log = Logger.getLogger(PPMScoreExecutionDirector.class);

  /**
   * The state goes from Loaded to Initialized in init, to Failed if init throws, and to Finished
   * at the end of postAnalyze.
   */
  private ACConstants.State state = ACConstants.State.Loaded;
  private ACMRJobsLog acLog = new ACMRJobsLog();

  /** the input container channel */
  private ContainerChannel inputContainer = null;
  /** the input data model */
  private DataModel dataModel = null;
  /** the meta data information for the input data */
  private VarList varList = null;

  /** the PPM XML parser object */
  private PPMScoreXMLParser xmlParser = null;
  /** the PPM score settings */
  private PPMScoreSettings settings = new PPMScoreSettings();

  private MutableParameters mutableParams;
  private StreamExecutorService executorService;
  private ContainerChannel containerChannelOutput;


  @Override
  public DirectorDescriptor getDescriptor() {
    log.info("getDescriptor");
    return new ACDirectorDescriptor("ppm", "score", "director component of PPMScore engine",
        PPMScoreSupportedParameters.getSupportedParameters());
  }

  @Override
  public void init(final Parameters parameters, final DirectorContext directorContext) {
    log.info("init");
    mutableParams = new MutableParameters(parameters);
    executorService = directorContext.getStreamExecutorService();
    
    try {
      // The state is marked Initialized before the work, so any exception below overwrites it with
      // Failed.
      state = ACConstants.State.Initialized;

      varList = VarListHelper.createVarList(dataModel, mutableParams);

      // xmlParser exists only after setContainers; without it this line throws a
      // NullPointerException, which the second catch wraps as an ACException. When enableScore is
      // false, settings keep their defaults and no time index or locations are copied.
      if (xmlParser.enableScore(varList)) {
        // parse parameters for score component
        settings.parseParameters(mutableParams, varList);

        // add other thins that are required for score component

        // time index
        settings.setTimeIndex(xmlParser.getTimeField());
        // locations
        settings.setLocations(xmlParser.getLocations());

        log.info("enable to score input dataset");
      }
    } catch (ACException e) { // Re-throw the exception
      state = ACConstants.State.Failed;
      log.error("Error occured while initializing: " + e);
      throw e;
    }  catch (Exception e) { // Wrap any other exception
      state = ACConstants.State.Failed;
      log.error("Unknown error occured while initializing: " + e);
      throw new ACException(e, ACMessages.UNKNOWN_ERROR);
    }
  }

  @Override
  public void setContainers(final ContainerChannel containerChannel) {
    log.info("setContainers");
    this.inputContainer = containerChannel;
    
    // Each call builds a new parser over the given channel and replaces any earlier one; init
    // queries it later.
    xmlParser = new PPMScoreXMLParser(this.inputContainer);

    log.info("parse ppm.xml");
  }

  @Override
  public void setDataModel(final DataModel dataModel) {
    log.info("setDataModel");
    this.dataModel = dataModel;
  }

  @Override
  public ExecutionPlan getExecutionPlan() {
    log.info("getExecutionPlan");
    // Starts the MR job log entry that postAnalyze closes with endOfMRComputation.
    acLog.startMRJob("splitSortDataToScore");
    // Uses settings as init filled them; the plan gets the same input containers that the scoring
    // stream reads later.
    return new PPMScorePlan(settings.getParameters(), inputContainer,
        settings.getSortingFields(true), settings.getSecondarySortingFields(true));
  }


  /**
   * Creates a executing stream for further scoring the result.
   *
   * @param paramList the parameter list
   * @return the execution stream
   */
  private ExecutionStream createExecutionStream(final MutableParameters paramList) {
    ExecutionStream.Builder builder = new ExecutionStream.Builder();

    // A single stream component with id 0 and type scoring, configured with the director's own
    // parameters.
    builder.setComponents(new Components(ComponentUtils.createStreamComponent("0",
        "scoring", "scoring", paramList)));
    // Feeds component 0 from the application's input containers; data connections and application
    // input data are null, so the scorer receives containers only.
    builder.setContainerConnections(new ContainerConnections().connect("0",
        "application"));
    builder.setDataConnections(null);
    // An anonymous subclass whose initializer binds id 0 to the director's input container
    // channel, so the stream reads the containers given in setContainers.
    IdMapping<ContainerChannel> idMapping = new IdMapping<ContainerChannel>() {
      {
        mapId("0", PPMScoreExecutionDirector.this.inputContainer);
      }
    };

    builder.setApplicationInputContainers(idMapping);
    builder.setApplicationInputData(null);

    return builder.build();
  }

  @Override
  public DirectorExecutionResults postAnalyze(final DirectorExecutionResults executionResults) {
    log.info("postAnalyze");

    log.debug("postAnalyze - mutableParams is: " + mutableParams.toString());

    // generate PPM MR Log dump information until now
    acLog.endOfMRComputation();
    
    // The scoring stream is built only here, after the execution plan's results have arrived.
    ExecutionStream execution = createExecutionStream(mutableParams);
    StreamExecutor streamExecutor = executorService.build(execution);
    
    IdMapping<ComponentOutput> outputs = streamExecutor.getOutputs();
    
    log.debug("postAnalyze - result of streamExecutor.getOutputs() is: " + outputs.toString());
    Iterator<ComponentOutput> iter = outputs.getItems().iterator();
    // Only the first output is kept; with no outputs, containerChannelOutput stays null and
    // getContainerChannel returns null.
    if (iter.hasNext()) {
      containerChannelOutput = iter.next().getContainerChannel();
      log.debug("postAnalyze - this.containerChannelOutput = iter.next().getContainerChannel() : " + containerChannelOutput.toString());
      
    }
    
    // generate PPM log information.
    acLog.endOfContoller();
    // The controller end is logged before the state changes to Finished and the whole log is
    // dumped; executionResults goes back unchanged.
    state = ACConstants.State.Finished;
    acLog.dumpLogInfo();
    return executionResults;
  }

  @Override
  public ContainerChannel getContainerChannel() {
    return containerChannelOutput;
  }

  @Override
  public DataModel getDataModel() {
    log.info("getDataModel");
    DataModel finalOutputDataModel = null;
    // A local ScoreSettings that shadows the field, with bOutputAll set true in an instance
    // initializer before the model is created from it.
    ScoreSettings settings = new ScoreSettings() {
      {bOutputAll = true;}
    };
    boolean findSTP = false;
    if (this.inputContainer != null) {
      ContainerIterator iterator = this.inputContainer.getContainerIterator();
      if (iterator != null) {
        PPMScoreXMLParser parser = new PPMScoreXMLParser();
        // Stops at the first container whose PPM XML yields a non-null model. For example, with
        // three containers where only the second holds it, the first is opened and closed, the
        // second gives the model, and the third is never opened.
        while (!findSTP && iterator.hasNext()) {
          ReadableContainer container = iterator.next();
          // Each opened container is closed in the finally block even if finding or parsing the
          // XML throws.
          container.open();
          try {
            InputStream ppmXML = parser.findPPMXML(container);
            if (ppmXML != null) {
              ScoreModel ppmModel = ModelFactory.createModel(ppmXML, settings);
              if (ppmModel != null) {
                findSTP = true;
                finalOutputDataModel =  ppmModel.getOutputDataModel(this.dataModel);
              }
            }
          } finally {
            IOUtils.close(container);
          }
        }
      }
    }
    if (log.isDebugEnabled() && finalOutputDataModel != null) {
      log.debug("Score output data model: ");
      log.debug(finalOutputDataModel.toXmlString());
    }
    // Null when there is no input container or iterator, or when no container yields a model.
    return finalOutputDataModel;
  }

}
