/*
 * Drives field pair selection as an iterative distributed run. The needed order is setDataModel,
 * then init, then getExecutionPlan followed by postAnalyze for each iteration until finished
 * returns true. Each plan runs one multi-key selection map-reduce job over one batch of bivariate
 * pairs. postAnalyze runs the finalizer locally on the returned reducer output and folds the
 * scores into a shared top-N keeper. On the last iteration, customer, selected and excluded pairs
 * are written as JSON into one container, state becomes Finished and getContainerChannel starts
 * returning it. curMRJobIndex, advanced only by getExecutionPlan, is what finished compares with
 * numOfMRJobs.
 */
package com.qualara.ac.descriptives.selectionstrategy;

import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ACDirectorDescriptor;
import com.qualara.ac.acbase.Tuple2;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.Finalizer;
import com.qualara.ac.acmath.TopNKeeper;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.descriptives.base.DEUtility;
import com.qualara.ac.descriptives.base.MutableParameters;
import com.qualara.ac.descriptives.mapred.DEMapReduceFactory;
import com.qualara.ac.descriptives.settings.SelectionStrategySettings;
import com.qualara.ac.descriptives.settings.SelectionStrategySupportedParams;
import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.directorapi.ContainerProducerDirector;
import com.qualara.analyticframework.directorapi.DataModelConsumer;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;
import com.qualara.json.JsonWriter;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This class is the director for execution the selection strategy logic within
 * the Descriptives Engine, running one map-reduce job per iteration.
 * 
 */
public class SelectionStrategyExecutionDirector implements
        IterativeExecutionDirector, DataModelConsumer, ContainerProducerDirector {
    
    private static final Logger log = Logger.getLogger(SelectionStrategyExecutionDirector.class);
    
    /**
     * The parameters
     */
    protected MutableParameters parameters = null;
    
    /**
     * The director context
     */
    protected DirectorContext context = null;
    
    /**
     * The specified var list
     */
    private VarList varList = null;
    
    /**
     * The input data model
     */
    private DataModel dataModel = null;
    
    /**
     * Holds the best pairs across iterations, each as (score, (field, field)). init creates it
     * only when the search runs, and postAnalyze fills and reads it.
     */
    protected TopNKeeper<Tuple2<Double, Tuple2<String, String>>> topNPairKeeper;
    
    /**
     * The state of this component
     */
    protected ACConstants.State state = ACConstants.State.Loaded;
    
    /**
     * Output containers
     */
    private List<ReadableContainer> outputContainers = new ArrayList<ReadableContainer>();
    
    /**
     * Selection strategy related settings
     */
    private SelectionStrategySettings settings = null;
    
    /**
     * Number of overall MR jobs
     */ 
    private int numOfMRJobs = 0;

    /**
     * Indicates which MR job is currently run
     */
    private int curMRJobIndex = 0;
    
    /**
     * Returns null until the final postAnalyze has written the output container.
     */
    public ContainerChannel getContainerChannel() {
        if (state == ACConstants.State.Finished) {
            return DEUtility.createContainerChannel(outputContainers, "outputContainerChannel");
        }
        return null;
    }

    /**
     * A null model is logged but still stored. init builds the var list from it, so this call must
     * come before init.
     */
    public void setDataModel(DataModel model) {
        this.dataModel = model;
        
        if (dataModel == null) {
            if (log.isEnabledFor(Level.ERROR)) {
                log.error("Input datamodel object is null");
            }
        }

    }

    public DirectorDescriptor getDescriptor() {
        return new ACDirectorDescriptor("descriptives", "selectionStrategy",
                "field pair selection execution director component of descriptives engine",
                SelectionStrategySupportedParams.getSupportedParameters());
    }

    /**
     * Each call uses up one job index. It tags the parameters with the job type, takes that job's
     * settings and bivariate pairs, then advances curMRJobIndex. The mapper's shared data carries
     * no var list; only the reducer's side does.
     */
    public ExecutionPlan getExecutionPlan() {
        if (settings.isRunSelectionStrategy()) {
            parameters.setParameter(Parameter.makeStringParam(
                    "mrJob", "multiKeySelStrategy"));
            
            SelectionStrategyJobAwareSettings jobWareSetting 
            	= settings.getJobAwareSettings(curMRJobIndex);
            List<Tuple2<Integer, Integer>> curJobBivPair = settings.getBivPairsForJob(curMRJobIndex);
            curMRJobIndex ++;
            return new MultiKeySelectionStrategyPlan(parameters,
                    new SelectionStrategySharedData(curJobBivPair, null),
                    new SelectionStrategySharedData(curJobBivPair, this.varList),
                    jobWareSetting);
        } else {
        	// The index still advances, from 0 to 1, which equals the numOfMRJobs set by init. The
        	// first postAnalyze therefore already sees finished() as true.
        	curMRJobIndex ++;
        	if(log.isEnabledFor(Level.DEBUG)){
                log.debug("No need to prepare job plan");
            }
        	return null;
        }
    }

    /**
     * Builds the var list from the data model set earlier, parses the settings and sizes the run.
     * Any ACException raised here is logged and rethrown.
     */
    public void init(Parameters params, DirectorContext directorContext) {
        this.parameters = new MutableParameters(params);
        this.context = directorContext;

        try {
            this.varList = VarListHelper.createVarList(dataModel, parameters); // populate var list
            if(log.isEnabledFor(Level.DEBUG)){
            	log.debug("createVarList successfully");
            }

            settings = new SelectionStrategySettings();
            settings.parseParameters(parameters, varList);

            if (settings.isRunSelectionStrategy()) {
            	numOfMRJobs = settings.getNumOfMRJobs();
            	// Keeper capacity is the threshold minus the enforced pairs; for example, 30 - 10
            	// leaves room for 20 pairs.
            	int topN = settings.getSelectionStrategyThreshold()
                        - settings.getNumOfEnforcedPairs();
                topNPairKeeper = DEUtility.createTopNKeeper(topN);
            } else {
            	// One iteration is still counted so that postAnalyze runs once and writes the
            	// output.
            	numOfMRJobs = 1;
            }
        } catch (ACException e) {
            if (log.isEnabledFor(Level.ERROR)) {
                log.error("Error occurred:" + e + "Error message:"
                        + e.getMessage(), e);
            }
            
            throw e;
        }
    }

    /**
     * Called with each iteration's results. Partial scores are merged on every call, but output is
     * written only once finished() is true; earlier calls hand the results back unchanged.
     */
    public DirectorExecutionResults postAnalyze(DirectorExecutionResults results) {
        List<Tuple2<String, String>> selectPairList = null;
        List<Tuple2<String, String>> unselectPairList = null;
        List<Tuple2<String, String>> customerPairList = settings.getCustomerFieldPairList();

        if (settings.isRunSelectionStrategy()) {
            Iterator<DirectorExecutionResults.Result> it = results.iterator();
            // Only the first result from the iterator is read and finalized.
            if (it.hasNext()) {
                DirectorExecutionResults.Result result = it.next();
                // The finalizer runs here in the director with null shared data, turning the
                // merged reducer records into one scored result for the keeper.
                Finalizer finalizer = (new DEMapReduceFactory())
                        .createFinalizer("multiKeySelStrategy");
                finalizer.initFinalizer(parameters, varList, null);
                finalizer.mergeReducerResults(result.asRecordChannel()
                        .getRecordIterator());
                SelectionStrategyRedResult finalResult = 
                    (SelectionStrategyRedResult) finalizer.getFinalizerResult();
                DEUtility.updateTopNKeeper(topNPairKeeper, finalResult);
            } else {
                if (log.isEnabledFor(Level.ERROR)) {
                    log.error("it.hasNext() is false");
                }
            }
        } else {
        	if(log.isEnabledFor(Level.DEBUG)){
            	log.debug("No need to call selection strategy");
            }
            selectPairList = settings.getFieldPairListWithoutRunSS();
        }
        
        if (finished()) {
        	// Selected pairs are assembled only after the last job: input-by-target pairs first,
        	// then the keeper's pairs without scores. Without the search, selectPairList was
        	// already set above.
        	if (settings.isRunSelectionStrategy()) {
	            selectPairList = new ArrayList<Tuple2<String, String>>();
	            selectPairList.addAll(settings.getInputByTargetFieldPairList());
	           
	            for(Tuple2<Double, Tuple2<String, String>> tup2 : topNPairKeeper.getAll()) {
	                selectPairList.add(tup2.second);
	            }
        	}
            // Excluded pairs depend on the final selection. When not requested, the list stays
            // null and its JSON member is left out.
            if (settings.isAppendSSExcludedPairs()) {
                unselectPairList = settings.getExcludedFieldPairList(selectPairList);
            }
            
            writeContainer(customerPairList, selectPairList, unselectPairList);
            state = ACConstants.State.Finished;
            // The reducers' serialized partial results are internal; the output is the container.
            return new DirectorExecutionResults();
        }

        return results;
    }
    
    /**
     * Uses the same layout as the local component: a FIELD_PAIR container with one UTF-8 JSON
     * entry named FIELD_PAIR.txt. On failure, stream and container are closed and an export
     * ACException is thrown before the container is registered.
     */
    private void writeContainer(List<Tuple2<String, String>> customerPairList,
            List<Tuple2<String, String>> selectPairList,
            List<Tuple2<String, String>> unselectPairList) {
        final com.qualara.utilities.functional.Tuple2<String, String> metadata =
                new com.qualara.utilities.functional.Tuple2<String, String>("mime-type",
                        MimeType.APPLICATION_VND_SPSS_DATA_BIN.getMimeType());
        final MetaData meta = new MetaData(metadata);
        final WritableContainer writableContainer = this.context.getContainerService()
                .buildContainer("FIELD_PAIR", meta);
        writableContainer.open();
        final OutputStream os = writableContainer
                .createEntry(new ContainerEntry("FIELD_PAIR.txt", meta));
        
        try {
            Writer writer = new OutputStreamWriter(os, "UTF-8");
            JsonWriter jsonWriter = new JsonWriter(writer, false);
            jsonWriter.openObject();
            writeJsonObject(jsonWriter, "customerPairs", customerPairList);
            writeJsonObject(jsonWriter, "selectedFieldPairs", selectPairList);
            writeJsonObject(jsonWriter, "excludedFieldPairs", unselectPairList);
            jsonWriter.closeObject();
            writer.flush();
            writer.close();
            writableContainer.close();            
        } catch (Exception e) {
            IOUtils.close(os, writableContainer);
            throw new ACException(e, ACMessages.STATXML_EXPORT_ERROR);
        }
        outputContainers.add(writableContainer.asReadableContainer());
    }    

    /**
     * Writes name: [{"0": first, "1": second}, ...]. Null or empty lists and null or empty names
     * produce no member at all.
     */
    private void writeJsonObject(JsonWriter jsonWriter, String name, List<Tuple2<String, String>> fieldPairs) {
        if (name != null && !name.isEmpty() &&
                fieldPairs != null &&
                !fieldPairs.isEmpty()) {
            jsonWriter.field(name);      
            jsonWriter.openArray();
            for (Tuple2<String, String> pair : fieldPairs) {
                jsonWriter.openObject();                    
                jsonWriter.field("0", pair.first);
                jsonWriter.field("1", pair.second);
                jsonWriter.closeObject();
            }
            jsonWriter.closeArray();
        }
    }               

    /**
     * With 3 jobs, for example, calls to getExecutionPlan move the index 0→1→2→3, and this returns
     * true only after the third call.
     */
    public boolean finished() {
        return curMRJobIndex >= numOfMRJobs;
    }

    /**
     * Equals the job count set in init, and stays 0 if init has not run.
     */
    public int getNumIterationsHint() {
        return numOfMRJobs;
    }

}
