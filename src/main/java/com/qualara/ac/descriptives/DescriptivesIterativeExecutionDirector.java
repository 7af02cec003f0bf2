/*
 * Runs the descriptives engine as a series of map-reduce passes. For each pass it picks the job
 * and its inputs, then folds that pass's reducer output into one DEResults object. init builds the
 * parameters, variable list, settings and results, and it reads dataModel, so setDataModel has to
 * be called first. The code assumes each pass calls getExecutionPlan, then postAnalyze with that
 * pass's results, then finished, which advances mrJobIter and returns stop. The first pass runs
 * data summary if requested, and data descriptives otherwise; later passes rerun data descriptives
 * with parameters prepared for exact order statistics. Once stop is set, finishTask runs the
 * follow-up analyses, and getContainerChannel writes the output containers and exposes them.
 */
package com.qualara.ac.descriptives;

import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.Finalizer;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.descriptives.base.DEMessageService;
import com.qualara.ac.descriptives.base.DEResults;
import com.qualara.ac.descriptives.base.DEUtility;
import com.qualara.ac.descriptives.base.DEVarList;
import com.qualara.ac.descriptives.base.MutableParameters;
import com.qualara.ac.descriptives.datadescriptive.DataDescriptiveRedResult;
import com.qualara.ac.descriptives.datadescriptive.ExactOrdStatsHelper;
import com.qualara.ac.descriptives.datasummary.DataSummaryRedResult;
import com.qualara.ac.descriptives.mapred.DEMapReduceFactory;
import com.qualara.ac.descriptives.settings.DESettings;
import com.qualara.ac.descriptives.settings.DESupportedParameters;
import com.qualara.ac.descriptives.settings.FieldSettings;
import com.qualara.ac.descriptives.settings.OrdStatSettings;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.directorapi.ContainerProducerDirector;
import com.qualara.analyticframework.directorapi.DataModelConsumer;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class DescriptivesIterativeExecutionDirector implements IterativeExecutionDirector, DataModelConsumer, ContainerProducerDirector {

	private static final Logger log = Logger.getLogger(DescriptivesIterativeExecutionDirector.class);
	private MutableParameters parameters = null;
	private DataModel dataModel = null;
	private VarList varList = null;
	private DirectorContext context = null;
	private List<ReadableContainer> outputContainers = new ArrayList<ReadableContainer>();
	private DESettings directorSettings = null;
	/**
	 * Moves from Loaded to Initialized in init, then to Finished when stopping, or to Failed if a
	 * follow-up analysis throws. postAnalyze acts only while the state is Initialized, and
	 * getContainerChannel acts only when it is Finished.
	 */
	private ACConstants.State deState = ACConstants.State.Loaded;
	private DEResults deResults = null;
	/**
	 * One-based pass number that finished() increments after each pass, so getExecutionPlan and
	 * digestAnalyzeResult see the same value within one pass.
	 */
	private int mrJobIter = 1;
	/**
	 * Shared data for descriptives passes: a summary result, or data prepared from deResults after
	 * an exact order-statistics pass.
	 */
	private DataSummaryRedResult dsResult = null;
	private DataDescriptiveRedResult ddResult = null;
	private boolean stop = false;
	/**
	 * Parameters for exact order-statistics passes, built from the field settings and variable
	 * list, then merged with the user's parameters.
	 */
	private MutableParameters exactParams = null;
	/**
	 * Job type chosen on pass 1; it stays "NoJob" when the settings request neither job, and
	 * postAnalyze then finishes at once.
	 */
	private String firstJob = "NoJob";


	//Director 1
	@Override
	public DirectorDescriptor getDescriptor() {
		return new ACDirectorDescriptor("descriptives", "descriptives", "iterative director component of descriptives engine", DESupportedParameters.getSupportedParameters());
	}

	//Director 2
	@Override
	public ExecutionPlan getExecutionPlan() {
		DEMapReduceFactory mrfactory = new DEMapReduceFactory();
		ExecutionPlan plan = null;
		String jobType = "NoJob";
		String currentIterStr = "1st";
		// The first iteration runs data summary if requested, otherwise data descriptives;
		// every later iteration runs data descriptives.
		if (mrJobIter == 1) {
			//Check to see if datasummary should be run
			if(directorSettings.isRunDataSummary()){
				jobType = "multiKeyDataSum";
				plan = mrfactory.createExecutionPlan(jobType, parameters, null, varList, directorSettings.getFieldSettings());
			}
			//Check to see if we are computing datadescriptives
			else if(directorSettings.isRunDataDescriptive()){
				// With no summary pass, an anonymous summary result holding only a DEVarList over
				// varList is used as the shared data for the descriptives job.
				if(dsResult == null) {
					dsResult = new DataSummaryRedResult() {
						private static final long serialVersionUID = 8429016941393278487L;
						{
							newVarList = new DEVarList(varList);
						}
					};
				}
				deResults.setDataSummaryResult(dsResult);
				jobType = "multiKeyDataDes";
				plan = mrfactory.createExecutionPlan(jobType, parameters, dsResult, dsResult, 
						directorSettings.getFieldSettings(), 
						directorSettings.getStatCalcSettings());
			}
			firstJob = jobType;
		}
		else if (mrJobIter >= 2) {
			jobType = "multiKeyDataDes";
			MutableParameters inputPars = parameters;
			// Pass 2 uses the user's parameters after a summary first pass, because it is then the
			// first descriptives pass. Example: summary, then descriptives, then exact gives pass
			// 2 parameters and pass 3 exactParams. If pass 1 was already descriptives, pass 2 is
			// an exact pass and uses exactParams.
			if (mrJobIter == 2) {
				currentIterStr = "2nd";
				if (firstJob == "multiKeyDataDes")
					inputPars = exactParams;
			} else {
				currentIterStr = (mrJobIter) + "th";
				inputPars = exactParams;
			}
			plan = mrfactory.createExecutionPlan(jobType, inputPars, dsResult, dsResult, 
					directorSettings.getFieldSettings(), 
					directorSettings.getStatCalcSettings());
		}
		
		return plan;
	}

	@Override
	public void init(Parameters inputParams, DirectorContext dirtectorContext)
			 {
		parameters = new MutableParameters(inputParams);
		// The mutable copy of the input always has isSupportListField forced to true before
		// validation.
		parameters.setParameter(Parameter.makeBoolParam("isSupportListField",true));
		context = dirtectorContext;
		// Registers the context's message service with the DEMessageService singleton before any
		// parsing, so validation messages go through it.
		DEMessageService.getIntance().setMessageService(context.getMessageService());

		try {
			varList = VarListHelper.createVarList(dataModel, parameters);

			directorSettings = new DESettings();
			directorSettings.parseAndValidateParameters(parameters,varList);
			deResults = new DEResults(directorSettings.getFieldSettings(),new DEVarList(varList));
			deState = ACConstants.State.Initialized;
		} catch (ACException e) {
			if(log.isEnabledFor(Level.ERROR)) log.error("Error occurred:" + e + "Error message:" + e.getMessage(), e);
			throw e;
		} catch (Exception e){
			throw new ACException(e, ACMessages.UNKNOWN_ERROR);
		}

	}

	//Director 3
	public DirectorExecutionResults postAnalyze(DirectorExecutionResults results)  {
		if(deState == ACConstants.State.Initialized) {
			// No job was planned, so the director stops without digesting anything. finishTask is
			// not called on this path, so no follow-up analyses run.
			if (firstJob == "NoJob") {
				stop = true;
				deState = ACConstants.State.Finished;
			}
			else {
				Iterator<DirectorExecutionResults.Result> it = results.iterator();
				// Only the first result of the run is digested.
				if (it.hasNext()) {
					DirectorExecutionResults.Result result = it.next();
					try {
						digestAnalyzeResult(result,  mrJobIter);
					} catch (ACException e) {
						if(log.isEnabledFor(Level.ERROR)) log.error("Error occurred:" + e + "Error message:" + e.getMessage(), e);
						throw e;
					} catch (Exception e){
						throw new ACException(e, ACMessages.UNKNOWN_ERROR);
					}
				} else if(log.isEnabledFor(Level.ERROR)) {
					log.error("it.hasNext() is false");
				}
			}
		} else if(log.isEnabledFor(Level.DEBUG)) {
			log.debug("deState != Initialized; deState = "+ deState);
		}
		return null;
	}

	// Director 4
	// Process the reducer's output from the iteration of MR job.
	private void digestAnalyzeResult(DirectorExecutionResults.Result result, int currentJobItr)
			 {
		// On pass 1 the digest follows firstJob; every later pass is digested as descriptives.
		if ( currentJobItr == 1 ) {
			if (firstJob == "multiKeyDataSum")
				digestJobResult (result,  "multiKeyDataSum");
			else if (firstJob == "multiKeyDataDes")
				digestJobResult (result, "multiKeyDataDes");
		}
		else if (currentJobItr >= 2) {
			digestJobResult(result,  "multiKeyDataDes");
		} 
		// Runs after every digest, but acts only once stop has been set.
		finishTask();
	}

	private void digestJobResult(DirectorExecutionResults.Result result, String jobType) {
		if (jobType == "multiKeyDataSum") {
			DEMapReduceFactory mrfactory = new DEMapReduceFactory();
			Finalizer finalizer = mrfactory.createFinalizer("multiKeyDataSum");
			// The summary finalizer gets varList and no shared data.
			finalizer.initFinalizer(parameters, varList, null);
			finalizer.mergeReducerResults(result.asRecordChannel().getRecordIterator());
			dsResult = (DataSummaryRedResult)finalizer.getFinalizerResult();
			deResults.setDataSummaryResult(dsResult);
			FieldSettings fieldSettings = directorSettings.getFieldSettings();
			// Field settings are parsed again against the variable list of deResults after the
			// summary result is attached.
			fieldSettings.parseParameters(parameters, deResults.getVarList(),false,true);

			// After a summary, the director stops unless descriptives were requested, in which
			// case pass 2 runs them.
			stop = !directorSettings.isRunDataDescriptive();
		} else if (jobType == "multiKeyDataDes") {
			DEMapReduceFactory mrfactory = new DEMapReduceFactory();
			Finalizer finalizer = mrfactory.createFinalizer("multiKeyDataDes");
			// The descriptives finalizer gets shared data derived from dsResult instead of
			// varList.
			finalizer.initFinalizer(parameters, null, DEUtility.prepareSharedData(dsResult));
			finalizer.mergeReducerResults((result.asRecordChannel()).getRecordIterator());
			ddResult = (DataDescriptiveRedResult)finalizer.getFinalizerResult();
			deResults.setDataDescriptiveResult(ddResult);
			OrdStatSettings ordSettings = directorSettings.getStatCalcSettings().getOrdStatSettings();

			// Only accuracy level "exact" can lead to another pass; any other level stops here.
			if (ordSettings.getAccurayLevel().equals("exact")) {
				exactParams = ExactOrdStatsHelper.prepareParameters(directorSettings.getFieldSettings(),	deResults.getVarList());
				// the parameters this pass does not set are the user's
				ExactOrdStatsHelper.mergeParamsWithInput(exactParams, parameters);
				// A true result keeps stop unchanged and replaces dsResult with data prepared from
				// deResults for the next pass; false stops.
				if (ExactOrdStatsHelper.computeExactOrderStats(ordSettings, deResults)) {
					dsResult = ExactOrdStatsHelper.prepareSharedData(this.deResults);
				}
				else
					stop = true;
			}
			else
				stop = true;
		}
	}

	private void finishTask() {
		if (stop) {
			// The state is set to Finished before the follow-ups run, and an ACException from them
			// switches it to Failed before rethrowing.
			deState = ACConstants.State.Finished;
			try {
				DEUtility.runBDP(directorSettings, deResults);
				DEUtility.runDataInterestingness(directorSettings, deResults);
				DEUtility.runTimeIntervalDetection(directorSettings, deResults);
				DEUtility.runTIDDataQualityChecking(directorSettings, deResults);

				deResults.validateDEResults();			
			} catch (ACException e) {
				deState = ACConstants.State.Failed;
				if(log.isEnabledFor(Level.ERROR))
					log.error("Error occurred:" + e + "Error message:" + e.getMessage(), e);
				throw e;
			}
		}
	}

	//Director 5
	@Override
	public ContainerChannel getContainerChannel()  {
		// Containers are written only after results are Finished; in any other state the method
		// returns null.
		if(deState == ACConstants.State.Finished ) {
			DEUtility.WriteContainers(directorSettings,context.getContainerService(), context.getApplicationInfo(), dataModel,
					deResults,parameters, outputContainers);
			final Iterator<ReadableContainer> itc = outputContainers.iterator();
			return new ContainerChannel() {

				@Override
				public ContainerIterator getContainerIterator() {
					return new ContainerIterator() {

						@Override
						public float getProgress() {
							// Progress is reported as complete because the containers were already
							// written before the channel was built.
							return 1f;
						}

						@Override
						public ReadableContainer next() {
							return itc.next();
						}

						@Override
						public boolean hasNext() {
							return itc.hasNext();
						}};
				}

				@Override
				public String getName() {
					return "outputContainerChannel";
				}

			};
		
		}
		return null;
	}

	@Override
	public void setDataModel(DataModel model) {
		this.dataModel = model;
		if(dataModel == null && log.isEnabledFor(Level.ERROR)) {
			log.error("Input datamodel object is null");
		}
	}

	//Director 6
	@Override
	public boolean finished() {
		// Increments even when returning true, so after the last pass mrJobIter is one past that
		// pass's number.
		this.mrJobIter++;
		return stop;
	}
	
	/**
	 * Returns the current counter rather than a precomputed total; after two passes and two
	 * finished calls it returns 3.
	 */
	public int getNumIterationsHint(){
		return mrJobIter;
	}
}
