/*
 * Runs time-series model scoring as an iterative framework director that feeds a sequence of
 * map-reduce jobs. setContainers reads the model container and records whether a separate
 * series-data container exists. setDataModel stores the input data model, and init then checks the
 * input against the model, fills the shared settings and builds the TCMScoreAlgorithm. After that
 * the framework alternates between getExecutionPlan and postAnalyze until finished returns true;
 * postAnalyze checks each job's results by job type and advances the algorithm to its next job.
 * The state field gates postAnalyze and finished, and getDataModel and getContainerChannel expose
 * the output schema and the re-estimated container.
 */
package com.qualara.ac.tcm.score;

import com.qualara.ac.acbase.ACConstants.State;
import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.ACMRJobsLog;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acbase.MutableParameters;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tcm.StatXMLParser;
import com.qualara.ac.tcm.TargetPredictorGraph;
import com.qualara.ac.tcm.Utility;
import com.qualara.ac.tcm.i18n.Messages;
import com.qualara.ac.tcm.score.base.TCMScoreUtils;
import com.qualara.ac.tcm.score.mapper.StatusResult;
import com.qualara.ac.tcm.score.mr.ExecutionPlanFactory;
import com.qualara.ac.tcm.score.output.OutDataModelHelper;
import com.qualara.ac.tcm.score.parameter.ParametersParser;
import com.qualara.ac.tcm.score.parameter.TCMScoreSettings;
import com.qualara.ac.tcm.score.parameter.TCMScoreSupportedParameters;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.directorapi.ContainerConsumerDirector;
import com.qualara.analyticframework.directorapi.ContainerProducerDirector;
import com.qualara.analyticframework.directorapi.DataModelConsumer;
import com.qualara.analyticframework.directorapi.DataModelProducer;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults.Result;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults.Result.ResultType;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.Closeable;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class TCMScoreDirector implements IterativeExecutionDirector,
							ContainerProducerDirector, DataModelConsumer, ContainerConsumerDirector, DataModelProducer {

	
	private static final Logger log = Logger.getLogger(TCMScoreDirector.class);
	
	/**
	 * Job timing log: a job is started in getExecutionPlan, computation and controller ends are
	 * marked in postAnalyze, and the log is dumped once finished sees the algorithm is done.
	 */
	private ACMRJobsLog acLog = new ACMRJobsLog();
	
	MutableParameters parameters=null;
	DirectorContext context=null;
	
	private DataModel dataModel=null;
	
	private VarList inputDataVarList = null;
	private VarList builtModelVarList = null;
	private DataModel finalOutputDataModel = null;
		
	private StatXMLParser statXMLParser = null;
	private TSDPOutput tsdpOutput = null;
	private boolean hasTsdpOutputCon = false;
	/**
	 * The same CancelInfo instance is passed to the algorithm and checked at the end of init, so
	 * both observe the same cancellation.
	 */
	private CancelInfo cancelInfo = new CancelInfo();
	/**
	 * Names of every container seen in setContainers, in channel order; entries are only ever
	 * appended.
	 */
	private List<String> containerNameList = new ArrayList<String>();
	/**
	 * Always zero here; init passes it to the algorithm after algorithm.init().
	 */
	private int modelLag = 0;
	
	private ContainerChannel inputContainer;
	/**
	 * Stays null until a re-estimate job's postAnalyze picks up a non-DATA result, so
	 * getContainerChannel returns null before that.
	 */
	private ContainerChannel outputContainer=null;
	
	private TargetPredictorGraph targetPredictGraph = new TargetPredictorGraph();
	
	private TCMScoreSettings  settings = new TCMScoreSettings();
	
	/**
	 * Moves from Loaded to Initialized on a successful init, or to Failed on any init error or
	 * missing job result; postAnalyze does work only while Initialized.
	 */
	private State state = State.Loaded;
	
	private TCMScoreAlgorithm algorithm = null;

	@Override
	public DirectorDescriptor getDescriptor() {

		return new ACDirectorDescriptor("tcm","score","tcm score component",TCMScoreSupportedParameters.getSupportedParameters());
	}

	@Override
	public void init(Parameters parameters, DirectorContext context) {
		
		if (log.isEnabledFor(Level.DEBUG))
		{
			log.debug("init()");
		}
		
		this.parameters = new MutableParameters(parameters);
		
		this.context = context;
		// Relies on setDataModel and setContainers having run first, since dataModel,
		// statXMLParser and tsdpOutput are read here; if they are still null, the generic catch
		// below marks the director Failed.
		try
		{	
			inputDataVarList = VarListHelper.createVarList(dataModel,parameters);
			// get the varlist of the built model
			builtModelVarList 
				= VarListHelper.createVarList(statXMLParser.getDataModel(), statXMLParser.getParameters());
			// Scoring is rejected unless the incoming variables match those the model was built
			// from.
			if (!TCMScoreUtils.isSameVarList(inputDataVarList, builtModelVarList))
			{
				throw new ACException(Messages.INVALID_INPUT_DATA_FOR_SCORE);
			}
			
			// The model's lag becomes the maximum lag used by the score settings.
			settings.setMaxLag(statXMLParser.getLag());
			
			List<String> dimFieldList = new ArrayList<String>();

			String metricField = null;
			String valueField = null;

			// get the metric, value and dimension fields
			metricField = tsdpOutput.getMetricField();
			valueField = tsdpOutput.getValueField();
			dimFieldList = tsdpOutput.getDimFields();
			settings.setDimFieldList(dimFieldList);
			settings.setMetricField(metricField);
			
			// Field names from the series description are turned into positions within the input
			// variable list.
			List<Integer> dimFieldIndex = Utility.getVarIndex(inputDataVarList,dimFieldList);
			int metricFieldIndex = Utility.getVarIndex(inputDataVarList,metricField);
			settings.setDimensionMetricFieldIndex(dimFieldIndex,metricFieldIndex);
			
			int valueFieldIndex = Utility.getVarIndex(inputDataVarList, valueField);
			settings.setValueFieldIndex(valueFieldIndex);
			settings.setValueField(valueField);
			settings.setMessageService(new ACMessageService(context.getMessageService()));
			
			// Parsing comes after the field setup so the parser sees the dimension, metric and
			// value fields together with the model's target series.
			ParametersParser.parse(settings, this.parameters, builtModelVarList,
					targetPredictGraph.getAllTargetSeries());
			
			// Re-estimation needs the separate series-data container that setContainers detected.
			if (settings.isReestimate()==true&&hasTsdpOutputCon==false)
			{
				throw new ACException(Messages.INVALID_INPUT_CONTAINER);
			}
			
			// Counts the elements of the value field's list variable, taken as the number of time
			// points.
			int tsPointsNO = Utility.getListVariableElementCount(inputDataVarList, valueFieldIndex);
			if (tsPointsNO < statXMLParser.getLag())
				throw new ACException(Messages.NO_ENOUGH_TIME_POINTS);
			// Fails when re-estimating unless points exceed lag + maxPredictors*lag + 1; for
			// example lag 2 and 3 predictors require more than 2+6+1 = 9, so at least 10 points.
			if (!(settings.isReestimate()==false||
				tsPointsNO > (statXMLParser.getLag() 
					+(targetPredictGraph.getMaxPredictorNum())*statXMLParser.getLag()+1)))
				throw new ACException(Messages.NO_ENOUGH_TIME_POINTS);
			
			// The algorithm gets the completed settings, so it must be built after all the checks
			// and parsing above.
			algorithm = new TCMScoreAlgorithm(settings, inputDataVarList,
					cancelInfo,context.getApplicationInfo());
			algorithm.init();
			algorithm.setModelLag(modelLag);
			
			TCMScoreUtils.checkCancel(cancelInfo);

			
			state = State.Initialized;
			if (log.isEnabledFor(Level.DEBUG))
			{
				log.debug("TCM Score engine is initialized");
			}
		}
		catch (ACException ae) {
			// Errors are reported to the framework instead of being rethrown, so init returns
			// normally and the Failed state is what stops later calls.
			state = State.Failed;
			TCMScoreUtils.reportErrorToAF(ae, "init", log);
		} catch (Exception e) {
			state = State.Failed;
			TCMScoreUtils.reportErrorToAF(
					new ACException(e,ACMessages.UNKNOWN_ERROR), "init", log);
		}
		if (log.isEnabledFor(Level.DEBUG))
		{
			log.debug("init() end");
		}
	}

	@Override
	public ExecutionPlan getExecutionPlan() {
		// The execution plan is rebuilt on each iteration from the current job type and
		// inputContainer, which a re-estimate pass may have replaced.
		acLog. startMRJob(settings.getCurJobType().toString());  
		return ExecutionPlanFactory.createExecutionPlan(
				parameters, settings, inputDataVarList, algorithm, targetPredictGraph, inputContainer);
	}

	@Override
	@SuppressWarnings("unchecked")
	public DirectorExecutionResults postAnalyze(
			DirectorExecutionResults previousResults) {
		acLog.endOfMRComputation();
		if (log.isEnabledFor(Level.DEBUG))
		{
			log.debug("postAnalyze()");
		}
		// Every branch below ends at the return of previousResults; the null return further down
		// is reached only when the state is not Initialized.
		if (state==State.Initialized)
		{
			if (algorithm.getCurMRJobType().toString().equals("forecast"))
			{
				RecordIterator reducerResultIterator = null;
				// A forecast uses only the first DATA result; any later data results are ignored.
				for (Result result : previousResults) {
					if(result.getType() != ResultType.DATA) continue;
					
					if (log.isEnabledFor(Level.DEBUG))
					{
						log.debug("file path of redresult: " + result);
					}
					
					reducerResultIterator = result.asRecordChannel().getRecordIterator();
					
					break;
			    }
				// No DATA result means the reducer produced nothing, so the director fails instead
				// of calling postMR.
				if (reducerResultIterator==null)
				{
					state = State.Failed;
					throw new ACException("no reducer result in postAnalyze()",
							ACMessages.RECORD_CHANNEL_ERROR);
				}
			
				algorithm.postMR(reducerResultIterator, targetPredictGraph,builtModelVarList);				

			}
			else if (algorithm.getCurMRJobType().toString().equals("re-estimate"))
			{
				// check the re-estimate status record
				for (Result result : previousResults) {
					// A non-DATA result is taken as the re-estimated container channel; if several
					// appear, the last one is kept.
					if(result.getType() != ResultType.DATA) 
					{
						if (log.isEnabledFor(Level.DEBUG))
						{
							log.debug("file path of redresult: " + result);
						}
						outputContainer =  result.asContainerChannel();
						continue;
					}
					RecordChannel rc = result.asRecordChannel();
					// Only the channel with this exact name carries status records; other DATA
					// channels are skipped.
					if (rc.getName().equals("reestimateStatusRecordChannle"))
					{
						RecordIterator statusIter = rc.getRecordIterator();
						while (statusIter.hasNext())
						{					
							StatusResult fitStatus = 
									ACSerializationUtils.readObject(StatusResult.class, statusIter.next());
							int errCode = fitStatus.getStatus();
							
							// if there is no error, continue
							// else use error code to deal with errors
							TCMScoreUtils.checkStatus(errCode);
						}
					}
			
				}					
				
				// Both checks fail the director when re-estimation yields no container or an empty
				// one.
				if (outputContainer==null)
				{
					state = State.Failed;
					throw new ACException("no map result in reestimate"
							,ACMessages.RECORD_CHANNEL_ERROR);
				}
	    		
				ContainerIterator reIt = outputContainer.getContainerIterator();

			    if (!reIt.hasNext())
			    {
					state = State.Failed;
					throw new ACException("no map result in reestimate"
							,ACMessages.RECORD_CHANNEL_ERROR);
				}
			    ReadableContainer reesCon = reIt.next();
			    
			    // The first container is opened and closed immediately, without reading any
			    // entries.
			    reesCon.open();
			    IOUtils.close(reesCon);
				algorithm.getNextJob();
			
				// Later jobs read from the re-estimated container instead of the original input.
				inputContainer = outputContainer;
			}
			else if (algorithm.getCurMRJobType().toString().equals("output"))
			{
				algorithm.getNextJob();
			}
			else if (algorithm.getCurMRJobType().toString().equals("fit"))
			{
				// detect the returned records in postAnalyze
				Result outputRecords = null;
				// DATA results split two ways: the fit status channel is checked, and any other
				// DATA result is kept as the fit output, the last one winning.
				for (Result result : previousResults) {
					
					if(result.getType() != ResultType.DATA) continue;
					RecordChannel rc = result.asRecordChannel();
					if (rc.getName().equals("fitStatusRecordChannle"))
					{
						RecordIterator statusIter = rc.getRecordIterator();
						List <FieldID> fitFailedTargetList = new ArrayList<FieldID>();
						while (statusIter.hasNext())
						{					
							StatusResult fitStatus = 
									ACSerializationUtils.readObject(StatusResult.class, statusIter.next());
							int errCode = fitStatus.getStatus();
							// Status 4 marks a target whose predictor data is too short; such
							// targets are collected for a warning instead of going through
							// checkStatus.
							if (errCode==4)
							{
								// this error code returns when the predictor is too short for a specific target
								fitFailedTargetList.add(fitStatus.getName());
								continue;
							}
							
							// if there is no error, continue
							// else use error code to deal with errors
							TCMScoreUtils.checkStatus(errCode);
						}
						if (fitFailedTargetList.size()>0)
						{							
							// Code 1 goes to checkStatus instead of a warning when the failures
							// cover every selected target: with 3 included targets, 3 failures;
							// with 10 targets and 2 excluded, 8 failures; with no lists, failures
							// equal to the total target count. Otherwise the failed targets are
							// decoded into their field values and sent as one warning.
							if (settings.getIncludedTargetList()!=null&&
								settings.getIncludedTargetList().size()>0&&
								fitFailedTargetList.size()>=settings.getIncludedTargetList().size())
							{
								TCMScoreUtils.checkStatus(1);
								continue;
							}
							else if (settings.getExcludedTargetList()!=null&&
								settings.getExcludedTargetList().size()>0&&
								fitFailedTargetList.size()>=
										targetPredictGraph.getAllTargetSeries().size()-
										settings.getExcludedTargetList().size())
							{
								//if all non-excluded targets failed
								TCMScoreUtils.checkStatus(1);
								continue;
							}
							else if (fitFailedTargetList.size()>=
									targetPredictGraph.getAllTargetSeries().size())
							{
								//if all targets failed
								TCMScoreUtils.checkStatus(1);
								continue;
							}							
							
							// decode the failed target list back to sub-elements 
							List<List<String>> decodedFailedTargetList 
								= TCMScoreUtils.getDecodedTimeSeriesList(fitFailedTargetList, settings, builtModelVarList);
							// create the warning message content
							StringBuilder warnMsg = TCMScoreUtils.changeSeriesListToString(decodedFailedTargetList);
							// send the warning message
							TCMScoreUtils.sendWarningMessage(
								settings.getMessageService(),
								Messages.NOT_ENGOUGH_PREDICTOR_DATA_FOR_TARGETS,
								warnMsg);
						}
					}
					else
					{
						// only the fit output records are returned from the postAnalyze
						outputRecords = result;
					}
				}	
				// no fit output records were returned, something is wrong
				if (outputRecords==null)
				{
					state = State.Failed;
					throw new ACException("no map result in Fit"
							,ACMessages.RECORD_CHANNEL_ERROR);
				}
				// return only the fit output records
				previousResults = new DirectorExecutionResults(outputRecords);
				
				// The returned results are reduced to the single fit output result before moving
				// on.
				algorithm.getNextJob();
			}
			else
			{
				algorithm.getNextJob();
			}
		if (log.isEnabledFor(Level.DEBUG))
		{
			log.debug("postAnalyze() end");
		}
		acLog.endOfContoller();
		return previousResults;
		}
		
		// Reached when init failed; null is returned as the results and the job is not advanced.
		if (log.isEnabledFor(Level.DEBUG))
		{
			log.debug("state != Initialized");
		}
		
		if (log.isEnabledFor(Level.DEBUG))
		{
			log.debug("postAnalyze() end");
		}
		acLog.endOfContoller();
		return null;
	}

	@Override
	public boolean finished() {
		// A failed director reports itself finished so iteration stops, and the algorithm is not
		// consulted, since it may never have been built.
		if (state == State.Failed)
		{
			return true;
		}
		boolean isEnd =algorithm.getFinished(); 
		if (isEnd==true)
		{
			acLog.dumpLogInfo();		
		}
		return isEnd;
	}

	@Override
	public int getNumIterationsHint() {
		// The iteration-count hint comes straight from the algorithm, so this needs a successful
		// init.
		return algorithm.getNumOfJobsHint();
	}

	@Override
	public void setContainers(ContainerChannel containerChannel) {
		// The channel is stored before it is scanned so the first execution plan reads from it.
		inputContainer = containerChannel;
		//get variable list from container and set up related objects
		ReadableContainer tcmXMLCon = null;

		// loop through the container channel
		ContainerIterator it = containerChannel.getContainerIterator();
		while (it.hasNext()) {
			ReadableContainer readCont = it.next();
			readCont.open();
			try {
			if (log.isEnabledFor(Level.DEBUG))
				log.debug("Readable container name: " + readCont.getName());
			MetaData metaData = readCont.getMetaData();
			if (log.isEnabledFor(Level.DEBUG))
				log.debug("Readable container metadata: " + metaData);

			// The mime-type attribute decides how each container is read; containers of other
			// types are only recorded by name.
			String mimeType = metaData.getAttribute("mime-type");
			containerNameList.add(readCont.getName());
			
			// read model data from the tcmxml container
			if (mimeType.equals(MimeType.APPLICATION_VND_SPSS_PMML_XML
					.getMimeType())) {
				Set<String> entryList = readCont.getEntriesSet();
				// A model container must have more than three entries and contain StatXML.xml,
				// TCMGraph.json and TSDPOutput.json, read in that order; any missing piece throws.
				int entrySize = entryList.size(); 
				// check tcmxml container
				if (entrySize > 3) {
					// use statXML.xml as the container indicator
					InputStream statXMLStream = null;
					statXMLStream = readCont.getEntry(
							"StatXML.xml").getData();
					if (statXMLStream != null) {

						// Each stream is closed right after being parsed, since the container is
						// closed later in the finally block.
						statXMLParser = new StatXMLParser(statXMLStream);
						IOUtils.close(statXMLStream);
						InputStream tcmGraph = readCont.getEntry(
								"TCMGraph.json").getData();
						if (tcmGraph != null) {
							targetPredictGraph.fromJSON(tcmGraph);
							IOUtils.close(tcmGraph);
							InputStream tsdpOutputInStream = readCont.getEntry("TSDPOutput.json")
									.getData();
							if (tsdpOutputInStream != null) {
								tsdpOutput = new TSDPOutput(tsdpOutputInStream, false);
								IOUtils.close(tsdpOutputInStream);
								// Marks that a valid model container was found; the check after
								// the loop throws without one.
								tcmXMLCon = readCont;
								// make sure that each series in graph
								// has a xml file inside tcmxml container 
								List<String> allSeries = targetPredictGraph.getAllSeries();
								// Each series named in the graph must have a matching
								// "<series>.xml" entry, for example series "sales" needs
								// "sales.xml".
								for (String series : allSeries) {
									if (!entryList.contains(series + ".xml")) {
										throw new ACException(
												Messages.INVALID_TCM_XML);
									}
								}								
							}
							else 
							{
								throw new ACException(
										Messages.INVALID_INPUT_CONTAINER);
							}
						}
						else
						{
							throw new ACException(
									Messages.INVALID_INPUT_CONTAINER);
						}
					} else {
						throw new ACException(ACMessages.XML_PARSE_ERROR);
					}
				} else {
					throw new ACException(Messages.INVALID_TCM_XML);
				}
			}
			else if (mimeType.equals(MimeType.APPLICATION_VND_SPSS_DATA_BIN.getMimeType())
                    || mimeType.equals(MimeType.APPLICATION_JSON.getMimeType())) // TSDP writes its output as JSON
			{
				// For a data container, the presence of TSDPOutput.json only sets a flag; its
				// contents are not parsed here.
				InputStream tsdpOutputInStream = readCont.getEntry("TSDPOutput.json")
						.getData();
				// read the tsdpoutput just for determine whether it is existed or not
				if (tsdpOutputInStream != null) {
					hasTsdpOutputCon = true;
				}
				IOUtils.close(tsdpOutputInStream);
			}
			} finally {
			// close the readable container
			IOUtils.close(readCont);
			}
		}

		// if tcm xml container does not exist, 
		// just  invoke the exception			
		if (tcmXMLCon==null)
		{
			throw new ACException(Messages.INVALID_INPUT_CONTAINER);
		}
	}

	@Override
	public void setDataModel(DataModel arg0) {

		dataModel = arg0;
		// A null model is only logged here; it is passed on to init as it is.
		if (dataModel==null)
		{
			if (log.isEnabledFor(Level.DEBUG))
	    		log.debug("Input datamodel object is null" );
		}
	}

    @Override
    public ContainerChannel getContainerChannel() {
        return outputContainer;
    }

    @Override
    public DataModel getDataModel() {
        // The output data model is built once from the settings and input variables, then cached
        // and returned on later calls.
        if(finalOutputDataModel==null)
        {
			// create output data model
			VarList outputVarList =
					TCMScoreUtils.createOutputVarList(settings, inputDataVarList);
			OutDataModelHelper outDMHelper = new OutDataModelHelper();
			outDMHelper.buildOutputDataModel(settings, outputVarList);
			finalOutputDataModel = outDMHelper.getOutputDataModel();        	
        }
        return finalOutputDataModel;
    }
	
}
