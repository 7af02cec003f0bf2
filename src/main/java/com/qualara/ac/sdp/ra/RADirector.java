/*
 * Runs the RA analysis as an iterative series of map-reduce jobs. Init parses the container handed
 * to setContainers into a variable list, data model, settings and data-detection result. Each
 * getExecutionPlan call builds one job, and postAnalyze digests that job's result. First come
 * multi-key bivariate jobs, one per job index. After the last of them the analysis runs, picks the
 * fields to keep and switches to a single field-extraction job. When that job is digested,
 * finished() turns true, results are exported to containers, and getContainerChannel stops
 * returning null.
 */
package com.qualara.ac.sdp.ra;

import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.Finalizer;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.sdp.analysis.Analysis;
import com.qualara.ac.sdp.base.MutableParameters;
import com.qualara.ac.sdp.base.SDPMessageService;
import com.qualara.ac.sdp.base.SDPUtils;
import com.qualara.ac.sdp.base.StatXMLParser;
import com.qualara.ac.sdp.computation.BivariateComputationJobAwareSettings;
import com.qualara.ac.sdp.computation.BivariateComputationRedResult;
import com.qualara.ac.sdp.computation.BivariateComputationSharedData;
import com.qualara.ac.sdp.computation.MultiKeyBivariateComputationPlan;
import com.qualara.ac.sdp.datadetection.DataDetectionResult;
import com.qualara.ac.sdp.fieldfilter.FieldFilterSharedData;
import com.qualara.ac.sdp.i18n.Messages;
import com.qualara.ac.sdp.mr.SDPMapReduceFactory;
import com.qualara.ac.sdp.output.SDPOutput;
import com.qualara.ac.sdp.output.SDPParamFilter;
import com.qualara.ac.sdp.output.SDPResults;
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
 * 
 * RADirector to Orchestrate MR jobs for RA Component in SDP engine
 * 
 */
public class RADirector implements IterativeExecutionDirector, DataModelConsumer, ContainerProducerDirector, ContainerConsumerDirector {
    private static final Logger log = Logger.getLogger(RADirector.class);

    private MutableParameters parameters = null;
    private DataModel dataModel = null;
    private VarList varList = null;
    private DirectorContext context = null;
    /**
     * Filled by the export in postAnalyze once the extraction job is done, then wrapped by
     * getContainerChannel.
     */
    private List<ReadableContainer> outputContainers = new ArrayList<ReadableContainer>();
    private SDPSettings sdpSettings = null;
    private DataSummarySettings dsSettings = null;
    /**
     * Moves from Loaded to Initialized in init and to Finished after export; getContainerChannel
     * checks it.
     */
    private ACConstants.State state = ACConstants.State.Loaded;
    private SDPResults sdpResults = new SDPResults();
    private DataDetectionResult dtResult = null;
    /**
     * Replaced on every bivariate job digest, so the analysis receives the value from the job
     * digested last.
     */
    private BivariateComputationRedResult bcResult = null;
    /**
     * Kind of the job most recently planned. It moves from BIVARIATE_COMPUTATION (set in init) to
     * MULTIKEY_BIVARIATE_COMPUTATION (first plan) and then to EXTRACT_FIELDS (after the last
     * bivariate digest). Both plan building and result digesting branch on it.
     */
    private SDPJobType jobType = SDPJobType.UNKNOWN;

    /**
     * Set to 2 in init only as an iteration hint; the first bivariate plan replaces it with the
     * count from the data summary settings.
     */
    private int numOfMRJobs = 0;
    /**
     * Index of the next bivariate job to plan. It is incremented as each plan is built, so after
     * building job k it equals k+1.
     */
    private int curMRJobIndex = 0;

    /**
     * Stays false through all bivariate jobs and becomes true only when the field-extraction
     * result is digested.
     */
    private boolean isStop = false;

    private Analysis analysis = null;

    /**
     * Must be supplied through setContainers before init, which throws NULL_CONTAINER when it is
     * null.
     */
    private ContainerChannel deResultContainer;

    public RADirector() {

    }

    @Override
    public DirectorDescriptor getDescriptor() {
        if (log.isEnabledFor(Level.INFO))
            log.info("Enter getDescriptor");
        return new ACDirectorDescriptor("sdp",
                "ra", "director component of ra component of SDP engine",
                SDPSupportedParameters.getSupportedParameters());
    }

    @Override
    public void init(Parameters parameters, DirectorContext context) {
        // Parameters are wrapped in a mutable copy so the two flags here, and later the mrJobType
        // entry, can be set before being passed to plans and finalizers.
        this.parameters = new MutableParameters(parameters);
        this.parameters.setParameter(Parameter.makeBoolParam("isSupportListField", true));
        this.parameters.setParameter(Parameter.makeBoolParam("isRunRRA", false));

        this.context = context;
        SDPMessageService.getIntance().setMessageService(context.getMessageService());
        StatXMLParser xmlParser = null;

        if (deResultContainer != null) {
            xmlParser = new StatXMLParser(deResultContainer, this.parameters);
            xmlParser.parseXML();
            varList = xmlParser.getVarList();
            dataModel = xmlParser.getDataModel();
            try {

                // The variable list taken from the parser is replaced by one built from the parsed
                // data model and the parameters. The parsed data model also overwrites any model
                // given earlier through setDataModel.
                this.varList = VarListHelper.createVarList(this.dataModel, this.parameters);
                this.sdpSettings = new SDPSettings();
                // Settings are parsed in dependency order: general settings, then the data summary
                // settings they contain, then the analysis and detection result that use both.
                this.sdpSettings.parseAndValidateParams(this.parameters, varList);
                this.dsSettings = sdpSettings.getDataSummarySettings();
                this.dsSettings.parseParameters(this.parameters, varList);
                this.analysis = new Analysis(sdpSettings, dsSettings, varList);
                this.dtResult = xmlParser.getDataDetectionResult(dsSettings);
                SDPUtils.verifyDataDetectionResult(dsSettings, varList, dtResult);
                jobType = SDPJobType.BIVARIATE_COMPUTATION;
                numOfMRJobs = 2;
                this.state = ACConstants.State.Initialized;
            } catch (ACException e) {
                if (log.isEnabledFor(Level.ERROR))
                    log.error("Error occurred:" + e + "Error message:" + e.getMessage(), e);
                throw e;
            } catch (Exception e) {
                throw new ACException(e, ACMessages.UNKNOWN_ERROR);
            }

        } else
            throw new ACException(Messages.NULL_CONTAINER);
    }

    @Override
    public ExecutionPlan getExecutionPlan() {
        SDPMapReduceFactory mrfactory = new SDPMapReduceFactory();
        ExecutionPlan plan = null;
        // The first call arrives with BIVARIATE_COMPUTATION and is converted here, so later
        // bivariate calls take the same branch.
        if (jobType.equals(SDPJobType.BIVARIATE_COMPUTATION)
                || jobType.equals(SDPJobType.MULTIKEY_BIVARIATE_COMPUTATION)) {
            jobType = SDPJobType.MULTIKEY_BIVARIATE_COMPUTATION;
            numOfMRJobs = dsSettings.getNumOfMRJobs();
            parameters.setParameter(Parameter.makeStringParam("mrJobType", jobType.toString()));
            // Settings and field pairs are looked up with the index before it is incremented, so
            // job k uses slot k.
            BivariateComputationJobAwareSettings jobWareSetting = dsSettings.getJobAwareSettings(curMRJobIndex);
            List<Tuple2<Integer, Integer>> curJobBivPair = dsSettings.getBivPairsForJob(curMRJobIndex);
            curMRJobIndex ++;
            // The two shared-data arguments are separate instances built from the same pairs,
            // variable list and detection result.
            plan = new MultiKeyBivariateComputationPlan(parameters, new BivariateComputationSharedData(curJobBivPair,
            		varList, dtResult), new BivariateComputationSharedData(curJobBivPair,
            				varList, dtResult), jobWareSetting);

        } else {
            // Reached only after digestJobResult has switched to EXTRACT_FIELDS. The field and
            // sub-index lists it reads were just filled by getAllExtractedFieldsIndexList.
            jobType = SDPJobType.EXTRACT_FIELDS;
            plan = mrfactory.createExecutionPlan(parameters, new FieldFilterSharedData(varList, dtResult, sdpSettings.getAllFieldIndexList(), sdpSettings.getSubIndexForListInput()),
            		new FieldFilterSharedData(varList, dtResult, sdpSettings.getAllFieldIndexList(), sdpSettings.getSubIndexForListInput()), sdpSettings, varList);
        }

        return plan;
    }

    @Override
    public DirectorExecutionResults postAnalyze(DirectorExecutionResults previousResults) {

        // Only the first result is read; any further results are ignored. With no result, the
        // current job type is not digested and isStop keeps its value.
        Iterator<DirectorExecutionResults.Result> it = previousResults.iterator();
        if (it.hasNext()) {
            DirectorExecutionResults.Result result = it.next();
            try {
                digestJobResult(result, jobType);
            } catch (Exception e) {
                throw new ACException(e, ACMessages.UNKNOWN_ERROR);
            }
        } else if (log.isEnabledFor(Level.ERROR))
            log.error("it.hasNext() is false");
        // True only after an EXTRACT_FIELDS result has been digested, so export runs exactly once,
        // after the final job.
        if (finished()) { // Final MR job done
            digestAnalyzeResult();

            SDPParamFilter filter = new SDPParamFilter();
            SDPOutput.export(context.getContainerService(), this.dataModel, "RAOutput.json",
                    sdpSettings, parameters, filter, varList, sdpResults, outputContainers);

            state = ACConstants.State.Finished;
        } 
            return previousResults;
    }

    @Override
    public ContainerChannel getContainerChannel() {
        // Returns null until the export has completed.
        if (state == ACConstants.State.Finished) {
            return SDPUtils.createContainerChannel(outputContainers, "outputContainerChannel");
        }
        return null;
    }

    @Override
    public void setDataModel(DataModel arg0) {
        dataModel = arg0;
        if (null == dataModel && log.isEnabledFor(Level.ERROR))
            log.error("Input datamodel object is null");
    }

    @Override
    public boolean finished() {
        return isStop;
    }

    @Override
    public int getNumIterationsHint() {
        // Before the first plan this is 2; afterwards it is the bivariate job count, which does
        // not include the final extraction job.
        return numOfMRJobs;
    }

    @Override
    public void setContainers(ContainerChannel containerChannel) {
        deResultContainer = containerChannel;

    }

    /**
     * Example with a job count of 3. Results for jobs 0 and 1 are merged into bcResult and nothing
     * else happens. After job 2 is planned, curMRJobIndex is 3, which is at least 3, so the
     * analysis runs and the job type switches. The next plan is the extraction job, and digesting
     * it sets isStop.
     */
    private void digestJobResult(DirectorExecutionResults.Result result, SDPJobType jobType) {
        if (jobType.equals(SDPJobType.MULTIKEY_BIVARIATE_COMPUTATION)) {
            Finalizer finalizer = new SDPMapReduceFactory()
                    .createFinalizer(SDPJobType.MULTIKEY_BIVARIATE_COMPUTATION.toString());
            // A new finalizer is created per result, so merged reducer output is never carried
            // from one job to the next.
            finalizer.initFinalizer(parameters, varList, null);
            finalizer.mergeReducerResults(result.asRecordChannel().getRecordIterator());
            bcResult = (BivariateComputationRedResult) finalizer.getFinalizerResult();
            // Compares plans built, not results digested; this works because each plan is followed
            // by its digest.
            if (curMRJobIndex >= numOfMRJobs) {
            	analysis.setDtResult(dtResult);
                analysis.setBcResult(bcResult);
                analysis.runRA();
                getAllExtractedFieldsIndexList();
                this.jobType = SDPJobType.EXTRACT_FIELDS;
                // The parameter is updated so the next plan sees the extraction job type.
                parameters.setParameter(Parameter.makeStringParam("mrJobType", this.jobType.toString()));
                isStop = false;
            }
        } else {
            // Any non-bivariate job type counts as the final extraction result.
            isStop = true;
        }
    }

    private void digestAnalyzeResult() {

        this.sdpResults = analysis.getSdpResults();
    }
    
    /**
     * Fills the settings with the sorted, duplicate-free indices of fields to extract, plus, for
     * each container field, the sorted sub-field indices to keep.
     */
    private void getAllExtractedFieldsIndexList() {
    	List<Integer> allFieldsIndex = new ArrayList<Integer>();
    	Map<Integer, List<Integer>> subIndexList = new HashMap<Integer, List<Integer>>();
    	// Without field filtering and without structured data, every field is kept and the
    	// sub-index map stays empty.
    	if (!sdpSettings.isFilterSelectedFields() && !SDPUtils.hasStructuredData(varList)) {
    		int numOfFields = varList.size();
    		for (int i = 0; i < numOfFields; i++)
    			allFieldsIndex.add(i);
    		sdpSettings.setAllFieldIndexList(allFieldsIndex);
    		sdpSettings.setSubIndexForListInput(subIndexList);
    	}
    	else {
	        SDPResults sdpResult = analysis.getSdpResults();
	        List<String> targetsList = sdpResult.getRaResults().getTargetNameList();
	        List<List<String>> relevanceFields = sdpResult.getRaResults().getRelevanceFields();
	        
	        // Target fields are added first, each index once.
	        for (String target : targetsList) {
	        	int tIndex = varList.indexOf(target);
	        	if (!allFieldsIndex.contains(tIndex))
	        		allFieldsIndex.add(tIndex);
	        }
	        
	        // Relevance field names resolve in order: a top-level field, then a sub-field of a MAP
	        // field, then an element of a LIST field.
	        for (List<String> inputList : relevanceFields) {
	        	for (String input : inputList) {
	        		int fIndex = varList.indexOf(input);
	        		// The input field is atomic
	        		if (fIndex != -1) {
		        		if (!allFieldsIndex.contains(fIndex))
		        			allFieldsIndex.add(fIndex);
	        		}
	        		else { // input is subfield
	        			List<List<String>> subFieldsPerMapField = dtResult.getSubFieldsPerMapField();
		        		Tuple2<Integer, Integer> fsIndexTuple = SDPUtils.getIndexOfSubFieldInMap(input, subFieldsPerMapField);
		        		// parent field is MAP
		        		if (fsIndexTuple.first != -1) {
		        			// The map's position in the detection result is translated to the
		        			// field's index in the variable list. Example: map entry 0 listed at
		        			// field 4, with inputs at sub-positions 2 and 0, yields field 4 once
		        			// and sub-indices {4: [2, 0]}, later sorted to [0, 2].
		        			int pIndex = dtResult.getMapIndexList().get(fsIndexTuple.first);
		        			// add MAP to allFields if not exists
		        			if (!allFieldsIndex.contains(pIndex))
		        				allFieldsIndex.add(pIndex);
		        			int sIndex = fsIndexTuple.second;
		        			// update subIndex for MAP
		        			if (subIndexList.containsKey(pIndex)) {
		        				List<Integer> subIdx = subIndexList.get(pIndex);
		        				if (!subIdx.contains(sIndex))
		        					subIdx.add(sIndex);
		        			}
		        			else {
		        				List<Integer> subIdx = new ArrayList<Integer>();
		        				subIdx.add(sIndex);
		        				subIndexList.put(pIndex, subIdx);
		        			}
		        		}
		        		// parent field is LIST
		        		else {
		        			String parentName = SDPUtils.getParentField(input);
		        			int pIndex = varList.indexOf(parentName);
		        			// A LIST parent name that is not found in the variable list is treated
		        			// as an internal error.
		        			if (pIndex == -1)
		        				throw new ACException(ACMessages.INTERNAL_ERROR);
		        			if (!allFieldsIndex.contains(pIndex))
		        				allFieldsIndex.add(pIndex);
		        			int sIndex = SDPUtils.getIndexOfSubField(input);
		        			if (subIndexList.containsKey(pIndex)) {
		        				List<Integer> subIdx = subIndexList.get(pIndex);
		        				if (!subIdx.contains(sIndex))
		        					subIdx.add(sIndex);
		        			} else {
		        				List<Integer> subIdx = new ArrayList<Integer>();
		        				subIdx.add(sIndex);
		        				subIndexList.put(pIndex, subIdx);
		        			}
		        		}
	        		}
	        	}
	        }
	        
        	// Both fields of every configured pair are kept, even when the analysis did not mark
        	// them as relevant.
        	List <Tuple2<String, String>> customerPairs = sdpSettings.getCustomerFieldPairList();
        	for (Tuple2<String, String> tup : customerPairs) {
        		int index1 = varList.indexOf(tup.first);
        		int index2 = varList.indexOf(tup.second);	        		
        		if (!allFieldsIndex.contains(index1))
        			allFieldsIndex.add(index1);
        		if (!allFieldsIndex.contains(index2))
        			allFieldsIndex.add(index2);
        	}
        	// Indices are collected in discovery order and sorted only at the end, so the
        	// extraction plan receives them in ascending order.
        	Collections.sort(allFieldsIndex);        	
			if (subIndexList != null) {
				Iterator<Integer> it = subIndexList.keySet().iterator();
				while(it.hasNext())
				{
					int pfIndex = it.next();
					List<Integer> subIndex = subIndexList.get(pfIndex);
					Collections.sort(subIndex);
				}
			}
			// These lists replace the previous selections in the shared settings that
			// getExecutionPlan reads for the extraction job.
			sdpSettings.setAllFieldIndexList(allFieldsIndex);
			sdpSettings.setSubIndexForListInput(subIndexList);
    	}
    }
}
