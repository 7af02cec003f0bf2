package com.qualara.ac.sdp;

import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.Finalizer;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.sdp.analysis.Analysis;
import com.qualara.ac.sdp.base.MutableParameters;
import com.qualara.ac.sdp.base.SDPMessageService;
import com.qualara.ac.sdp.base.SDPUtils;
import com.qualara.ac.sdp.base.StatXMLParser;
import com.qualara.ac.sdp.computation.BivariateComputationJobAwareSettings;
import com.qualara.ac.sdp.computation.BivariateComputationRedResult;
import com.qualara.ac.sdp.computation.BivariateComputationSharedData;
import com.qualara.ac.sdp.computation.MultiKeyBivariateComputationPlan;
import com.qualara.ac.sdp.datadescriptive.DataDescriptiveRedResult;
import com.qualara.ac.sdp.datadetection.DataDetectionResult;
import com.qualara.ac.sdp.datasummary.DataSummaryResult;
import com.qualara.ac.sdp.fieldfilter.FieldFilterSharedData;
import com.qualara.ac.sdp.i18n.Messages;
import com.qualara.ac.sdp.mr.SDPMapReduceFactory;
import com.qualara.ac.sdp.output.SDPOutput;
import com.qualara.ac.sdp.output.SDPParamFilter;
import com.qualara.ac.sdp.output.SDPResults;
import com.qualara.ac.sdp.settings.AnalysisType;
import com.qualara.ac.sdp.settings.DataSummarySettings;
import com.qualara.ac.sdp.settings.SDPJobType;
import com.qualara.ac.sdp.settings.SDPSettings;
import com.qualara.ac.sdp.settings.SDPSupportedParameters;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.directorapi.ContainerConsumerDirector;
import com.qualara.analyticframework.directorapi.ContainerProducerDirector;
import com.qualara.analyticframework.directorapi.DataModelConsumer;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * SDP director component
 * <p/>
 * Implement the IterativeExecutionDirector interface
 */

public class SDPDirector implements IterativeExecutionDirector, DataModelConsumer, ContainerProducerDirector, ContainerConsumerDirector
{

	private static final Logger log = Logger.getLogger(SDPDirector.class);

	private MutableParameters parameters = null;
	private DataModel dataModel = null;
	private VarList varList = null;
	private DirectorContext context = null;
	private List<ReadableContainer> outputContainers = new ArrayList<ReadableContainer>();
	private SDPSettings sdpSettings = null;
	private DataSummarySettings dsSettings = null;

	private ACConstants.State state = ACConstants.State.Loaded;

	private SDPResults sdpResults = new SDPResults();

	private DataDetectionResult dtResult = null;
	private DataSummaryResult dsResult = null;
	private DataDescriptiveRedResult ddResult = null;
	private BivariateComputationRedResult bcResult = null;

	private AnalysisType analysisType = AnalysisType.RA;
	private SDPJobType jobType = SDPJobType.UNKNOWN;
	/**
	 * Set by setContainers. init throws NULL_CONTAINER while this is null, so setContainers must
	 * be called first.
	 */
	private ContainerChannel deResultContainer;

	// number of jobs that need to be launched, for iterative/looping director.
	private int numOfMRJobs = 0;
	// current index of the iterations.
	private int curMRJobIndex = 0;

	/**
	 * This is the only value finished() reports. It stays false until digestJobResult sees a job
	 * type that ends the loop.
	 */
	private boolean isStop = false;

	private Analysis analysis = null;

	@Override
	public DirectorDescriptor getDescriptor() {
		if (log.isEnabledFor(Level.INFO))
			log.info("Enter getDescriptor"); //$NON-NLS-1$

		return new ACDirectorDescriptor("sdp", "sdp", "iterative director component of SDP engine", SDPSupportedParameters.getSupportedParameters()); //$NON-NLS-1$ //$NON-NLS-2$

	}

	@Override
	public void init(final Parameters parameters, final DirectorContext context) {
		// The parameters are wrapped so that later steps can add flags and rewrite mrJobType for
		// each map-reduce job.
		this.parameters = new MutableParameters(parameters);
		// assume that the input may always contain list fields
		this.parameters.setParameter(Parameter.makeBoolParam("isSupportListField", true)); //$NON-NLS-1$
		this.context = context;
		SDPMessageService.getIntance().setMessageService(context.getMessageService());

		StatXMLParser xmlParser = null;

		if (deResultContainer != null) {
			// Parse varList and moaml
			xmlParser = new StatXMLParser(deResultContainer, this.parameters);
			xmlParser.parseXML();
			varList = xmlParser.getVarList();
			// This replaces any model given earlier through setDataModel.
			dataModel = xmlParser.getDataModel();

			try {
				// Parse parameter settings
				sdpSettings = new SDPSettings();
				sdpSettings.parseAndValidateParams(this.parameters, varList);
				dsSettings = sdpSettings.getDataSummarySettings();
				dsSettings.parseParameters(parameters, varList);

				// With the type fixed to RA, isRunRRA stays false, the data summary result is not
				// parsed, and dsResult stays null.
				analysisType = AnalysisType.RA;

				analysis = new Analysis(sdpSettings, dsSettings, varList);

				boolean isRunRRA = false;
				if (analysisType.equals(AnalysisType.RRA))
					isRunRRA = true;

				// Parse and validate moaml result
				dtResult = xmlParser.getDataDetectionResult(dsSettings);
				SDPUtils.verifyDataDetectionResult(dsSettings, varList, dtResult);

				if (isRunRRA) {
					dsResult = xmlParser.getDataSummaryResult(dsSettings);
					SDPUtils.verifyDataSummaryResult(dsSettings, varList, dsResult);
				}

				switch (analysisType) {
				// RA starts as BIVARIATE_COMPUTATION. getExecutionPlan switches it to the
				// multi-key variant when it builds the first plan.
				case RA://change in iteration!
					jobType = SDPJobType.BIVARIATE_COMPUTATION;
					numOfMRJobs = dsSettings.getNumOfMRJobs();
					break;
				case RRA:
					jobType = SDPJobType.DATA_DESCRIPTIVE;
					numOfMRJobs = 1;
					break;
				}

				// Initialized is set only when parsing and validation finish without an exception.
				state = ACConstants.State.Initialized;
			} catch (ACException e) {
				if (log.isEnabledFor(Level.ERROR))
					log.error("Error occurred:" + e + "Error message:" + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
				throw e;
			} catch (Exception e) {
				// Any other failure is rewrapped as UNKNOWN_ERROR, with the cause kept.
				throw new ACException(e, ACMessages.UNKNOWN_ERROR);
			}
		} else {
			throw new ACException(Messages.NULL_CONTAINER);
		}
	}

	/**
	 * This function will initialize the common resources and return the Mapper/Reducer plan.
	 * One map-red job per iteration.
	 * Implements IterativeExecutionDirector.getExecutionPlan().
	 * When there are multiple map-red jobs, the getExecutionPlan() will be called iteratively
	 * to get the execution plan for each map-red job.
	 * We could use the postAnalyze() to decide when to stop the execution.
	 * The jobType will be updated for the next job
	 */
	@Override
	public ExecutionPlan getExecutionPlan() {
		SDPMapReduceFactory mrfactory = new SDPMapReduceFactory();
		ExecutionPlan plan = null;

		switch (analysisType) {

		case RA:
			if (dtResult == null) {
				throw new ACException(ACMessages.INTERNAL_ERROR);
			}

			// Only BIVARIATE_COMPUTATION or MULTIKEY_BIVARIATE_COMPUTATION leads to a bivariate plan. Every other type, including
			// the EXTRACT_FIELDS set after the last bivariate job, builds the field filter plan.
			if (jobType.equals(SDPJobType.BIVARIATE_COMPUTATION) || jobType.equals(SDPJobType.MULTIKEY_BIVARIATE_COMPUTATION)) {
				jobType = SDPJobType.MULTIKEY_BIVARIATE_COMPUTATION;
			    numOfMRJobs = dsSettings.getNumOfMRJobs();
			    // The mapper reads the job type from the parameters, so the parameters must be
			    // updated before the plan is built.
			    parameters.setParameter(Parameter.makeStringParam("mrJobType", jobType.toString())); //$NON-NLS-1$

			    // The job settings and pairs are read at the index before it is incremented. On
			    // the first call they come from index 0 and curMRJobIndex becomes 1. With one job,
			    // digestJobResult then sees 1 >= 1 and moves on to extraction.
			    BivariateComputationJobAwareSettings jobWareSetting = dsSettings.getJobAwareSettings(curMRJobIndex);
			    List<Tuple2<Integer, Integer>> curJobBivPair = dsSettings.getBivPairsForJob(curMRJobIndex);
				// update the current job index, this is the 0-based map-red job index that needs to be executed
				curMRJobIndex++;
				// Two separate shared-data instances are built from the same pairs, variables and
				// detection result.
				plan = new MultiKeyBivariateComputationPlan (
					parameters,
					new BivariateComputationSharedData(curJobBivPair, varList, dtResult),
					new BivariateComputationSharedData(curJobBivPair, varList, dtResult),
					jobWareSetting
					);
			} else { // field filter
				jobType = SDPJobType.EXTRACT_FIELDS;
				// The field index lists used here are those stored by
				// getAllExtractedFieldsIndexList after the bivariate analysis.
				plan = mrfactory.createExecutionPlan(parameters, new FieldFilterSharedData(varList, dtResult, sdpSettings
						.getAllFieldIndexList(), sdpSettings.getSubIndexForListInput()), new FieldFilterSharedData(varList, dtResult,
						sdpSettings.getAllFieldIndexList(), sdpSettings.getSubIndexForListInput()), sdpSettings, varList);
			}
			break;

		case RRA:

			// dsResult is parsed in init only for RRA.
			if (dsResult == null) {
				throw new ACException(ACMessages.INTERNAL_ERROR);
			}

			jobType = SDPJobType.MULTIKEY_DATA_DESCRIPTIVE;
			plan = mrfactory.createExecutionPlan(jobType.toString(), parameters, dsResult, dsResult, sdpSettings);

			break;

		}
		// This is called iteratively for each map-red job.
		// The isStop flag determines when the iterations end, see digestJobResult()
		return plan;
	}

	@Override
	public DirectorExecutionResults postAnalyze(final DirectorExecutionResults previousResults) {
		// Only the first result is digested. When there is none, this is logged and the finished
		// check still runs.
		Iterator<DirectorExecutionResults.Result> it = previousResults.iterator();
		if (it.hasNext()) {
			DirectorExecutionResults.Result result = it.next();
			try {
				// jobType still names the plan that getExecutionPlan most recently returned.
				digestJobResult(result, jobType);
			} catch (Exception e) {
				throw new ACException(e, ACMessages.UNKNOWN_ERROR);
			}
		} else {
			if (log.isEnabledFor(Level.ERROR))
				log.error("it.hasNext() is false");
		}

		// The output is exported once, on the iteration that ends the loop. The Finished state
		// then lets getContainerChannel return it.
		if (finished()) {
			digestAnalyzeResult();
			SDPParamFilter filter = new SDPParamFilter();
			SDPOutput.export(context.getContainerService(),
					dataModel,
					"SDPOutput.json",
					sdpSettings,
					parameters,
					filter,
					varList,
					sdpResults,
					outputContainers);

			state = ACConstants.State.Finished;
		}
		return previousResults;
	}

	@Override
	public ContainerChannel getContainerChannel() {
		// Before Finished there is no output, and callers get null.
		if (state == ACConstants.State.Finished) {
			return SDPUtils.createContainerChannel(outputContainers, "outputContainerChannel");
		}
		return null;
	}

	@Override
	public void setDataModel(DataModel model) {
		dataModel = model;
		// A null model is logged, not rejected.
		if (dataModel == null) {
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("Input datamodel object is null");
			}
		}
	}

	@Override
	public boolean finished() {
		return isStop;
	}

	@Override
	public int getNumIterationsHint() {
		// This is 0 before init. For RA it is the job count from the data summary settings.
		return numOfMRJobs;
	}

	@Override
	public void setContainers(ContainerChannel containerChannel) {
		deResultContainer = containerChannel;
	}

	/**
	 * Digest previous map-reduce job's results
	 * 
	 * @param result the result of the last map-reduce job
	 * @param lastJobType the last map-reduce jobType that returned result
	 */
	private void digestJobResult(final DirectorExecutionResults.Result result, final SDPJobType lastJobType) {
		if (lastJobType.equals(SDPJobType.MULTIKEY_DATA_DESCRIPTIVE)) {
			// A descriptive job is always the last, so the loop stops after merging its result.
			Finalizer finalizer = new SDPMapReduceFactory().createFinalizer(SDPJobType.MULTIKEY_DATA_DESCRIPTIVE.toString());
			finalizer.initFinalizer(parameters, null, SDPUtils.prepareSharedData(dsResult));
			finalizer.mergeReducerResults(result.asRecordChannel().getRecordIterator());
			ddResult = (DataDescriptiveRedResult) finalizer.getFinalizerResult();
			isStop = true;
		} else if (lastJobType.equals(SDPJobType.MULTIKEY_BIVARIATE_COMPUTATION)) {
			Finalizer finalizer = new SDPMapReduceFactory().createFinalizer(SDPJobType.MULTIKEY_BIVARIATE_COMPUTATION.toString());
			finalizer.initFinalizer(parameters, varList, null);
			finalizer.mergeReducerResults(result.asRecordChannel().getRecordIterator());
			BivariateComputationRedResult finalResult = (BivariateComputationRedResult) finalizer.getFinalizerResult();

			// merge finalResult with existing bcResult, and wait for all map-reduce jobs
			bcResult = SDPUtils.mergeFinalResult(bcResult, finalResult);

			// After the last bivariate job, run the analysis and prepare the field extraction job
			if (curMRJobIndex >= numOfMRJobs) {
				// The analysis runs here only to choose the fields to extract. digestAnalyzeResult
				// runs it again once the loop has finished.
				analysis.setDtResult(dtResult);
				analysis.setBcResult(bcResult);
				analysis.runRA();

				// Update parameters required for EXTRACT_FIELDS
				getAllExtractedFieldsIndexList();

				// update jobType to EXTRACT_FIELDS for the next job
				jobType = SDPJobType.EXTRACT_FIELDS;

				// update the jobType in parameters, which pass run-time parameters to the mapper
				parameters.setParameter(Parameter.makeStringParam("mrJobType", jobType.toString())); //$NON-NLS-1$
				// The loop continues for one more iteration, the field extraction job.
				isStop = false;
			}

		} else {
			// Any other type, EXTRACT_FIELDS included, ends the iterations.
			isStop = true;
		}
	}

	/**
	 * Data analysis based on the map-reduce results
	 */
	private void digestAnalyzeResult() {
		switch (analysisType) {
		case RA:
			analysis.setBcResult(bcResult);
			analysis.runRA();
			break;
		case RRA:
			analysis.setDdResult(ddResult);
			analysis.runRRA();
			break;
		}

		// This replaces the empty SDPResults created with the director.
		sdpResults = analysis.getSdpResults();
	}

	// Collects the indexes of the fields (and sub-fields of list fields) to be extracted
	private void getAllExtractedFieldsIndexList() {
		List<Integer> allFieldsIndex = new ArrayList<Integer>();
		Map<Integer, List<Integer>> subIndexList = new HashMap<Integer, List<Integer>>();

		// Fields are narrowed only when selected-field filtering is on or the data is structured.
		// Otherwise every field is kept.
		if  (sdpSettings.isFilterSelectedFields() || SDPUtils.hasStructuredData(varList)) {
			SDPResults sdpResult = analysis.getSdpResults();
			List<String> targetsList = sdpResult.getRaResults().getTargetNameList();
			List<List<String>> relevanceFields = sdpResult.getRaResults().getRelevanceFields();
			for (String target : targetsList) {
				int tIndex = varList.indexOf(target);
				if (!allFieldsIndex.contains(tIndex)) {
					allFieldsIndex.add(tIndex);
				}
			}
			for (List<String> inputList : relevanceFields) {
				for (String input : inputList) {
					int fIndex = varList.indexOf(input);
					// A name that is not a top-level variable is looked up as a sub-field of a map
					// field.
					if (fIndex != -1) {
						if (!allFieldsIndex.contains(fIndex)) {
							allFieldsIndex.add(fIndex);
						}
					} else {
						/*
						 * If a field is not in the list, it could be
						 * 1. a sub-field
						 * 2. a UserMissing sub-field, i.e. (Missing)
						 */
						List<List<String>> subFieldsPerMapField = dtResult.getSubFieldsPerMapField();
						Tuple2<Integer, Integer> fsIndexTuple = SDPUtils.getIndexOfSubFieldInMap(input, subFieldsPerMapField);
						if (fsIndexTuple.first != -1) {// sub-field
							// Get the parent field index in varList
							int pIndex = dtResult.getMapIndexList().get(fsIndexTuple.first);
							if (!allFieldsIndex.contains(pIndex)) {
								allFieldsIndex.add(pIndex);
							}
							int sIndex = fsIndexTuple.second;
							if (subIndexList.containsKey(pIndex)) {
								// get value(list), add sIndex, put in the same key pIndex
								List<Integer> subIdx = subIndexList.get(pIndex);
								if (!subIdx.contains(sIndex)) {
									subIdx.add(sIndex);
								}
							} else {
								// create a new subIndex list, add sIndex, use pIndex as key
								List<Integer> subIdx = new ArrayList<Integer>();
								subIdx.add(sIndex);
								subIndexList.put(pIndex, subIdx);
							}
						} else {
							// This could be a UserMissing field, with (Missing) at the end, and the parent field name not contains (Missing)
							String parentName = SDPUtils.getParentField(input);
							int pIndex = varList.indexOf(parentName);
							// Reaching this point means the name is neither a variable, a map
							// sub-field nor a UserMissing sub-field.
							if (pIndex == -1) {
								// something wrong here
								throw new ACException(ACMessages.INTERNAL_ERROR);
							}
							if (!allFieldsIndex.contains(pIndex)) {
								allFieldsIndex.add(pIndex);
							}
							// get the UserMissing index
							int sIndex = SDPUtils.getIndexOfSubField(input);
							if (subIndexList.containsKey(pIndex)) {
								// get value(list), add sIndex, put in the same key pIndex
								List<Integer> subIdx = subIndexList.get(pIndex);
								if (!subIdx.contains(sIndex)) {
									subIdx.add(sIndex);
								}
							} else {
								// create a new subIndex list, add sIndex, use pIndex as key
								List<Integer> subIdx = new ArrayList<Integer>();
								subIdx.add(sIndex);
								subIndexList.put(pIndex, subIdx);
							}
						}
					}
				}
			}
			// Add the fields of the customer field pairs
			List<Tuple2<String, String>> customerPairs = sdpSettings.getCustomerFieldPairList();
			for (Tuple2<String, String> tup : customerPairs) {
				int index1 = varList.indexOf(tup.first);
				int index2 = varList.indexOf(tup.second);
				if (!allFieldsIndex.contains(index1)) {
					allFieldsIndex.add(index1);
				}
				if (!allFieldsIndex.contains(index2)) {
					allFieldsIndex.add(index2);
				}
			}
			// The lists are sorted before they are stored. For example, targets at index 7 plus
			// inputs at 3 and 7 give [3, 7].
			Collections.sort(allFieldsIndex);
			if (subIndexList != null) {
				for (int pfIndex : subIndexList.keySet()) {
					List<Integer> subIndex = subIndexList.get(pfIndex);
					Collections.sort(subIndex);
				}
			}

			sdpSettings.setAllFieldIndexList(allFieldsIndex);
			sdpSettings.setSubIndexForListInput(subIndexList);
		} else {
			// With 4 fields this gives [0, 1, 2, 3] and an empty sub-index map.
			int numOfFields = varList.size();
			for (int i = 0; i < numOfFields; i++) {
				allFieldsIndex.add(i);
			}

			sdpSettings.setAllFieldIndexList(allFieldsIndex);
			sdpSettings.setSubIndexForListInput(subIndexList);
		}
	}
}
