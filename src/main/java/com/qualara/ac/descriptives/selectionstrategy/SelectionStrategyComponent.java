/*
 * Runs field pair selection in one local process over a single input record channel. setInputData
 * drops custom record channels and passes the rest to launch. launch takes the one channel, builds
 * the variable list, calls execute and moves state from Loaded through Initialized to Finished or
 * Failed. execute either runs one in-process map-reduce job per batch of bivariate pairs, keeping
 * the best-scoring pairs in a top-N keeper, or takes a ready pair list from the settings.
 * Customer, selected and excluded pairs are written as JSON into one output container, which
 * getContainerChannel returns only after success. init must come before setInputData, because the
 * run uses its parameters and context.
 */
package com.qualara.ac.descriptives.selectionstrategy;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acbase.Tuple2;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.Finalizer;
import com.qualara.ac.acmapreduce.MapReduceFactory;
import com.qualara.ac.acmapreduce.Mapper;
import com.qualara.ac.acmapreduce.Reducer;
import com.qualara.ac.acmath.TopNKeeper;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.descriptives.base.DEUtility;
import com.qualara.ac.descriptives.base.MutableParameters;
import com.qualara.ac.descriptives.mapred.DEMapReduceFactory;
import com.qualara.ac.descriptives.settings.SelectionStrategySettings;
import com.qualara.ac.descriptives.settings.SelectionStrategySupportedParams;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.CustomRecordChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.ContainerProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.json.JsonWriter;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This class is used for localized execution of selection strategy component. 
 */
public class SelectionStrategyComponent implements AnalyticComponent, ContainerProducer {

    /**
     * Logger used by this class
     */
    private static final Logger log = Logger.getLogger(SelectionStrategyComponent.class);

    /**
     * Output containers
     */
    private List<ReadableContainer> outputContainers = new ArrayList<ReadableContainer>();
    
    /**
     * The parameters
     */
    protected MutableParameters parameters = null;

    /**
     * The component context
     */
    protected ComponentContext context = null;

    /**
     * The input data model
     */
    protected DataModel dataModel = null;

    /**
     * The input record channel
     */
    protected RecordChannel recordChannel = null;

    /**
     * The specified var list
     */
    protected VarList varList = null;

    /**
     * The cancellation info
     */
    protected CancelInfo cancelInfo = new CancelInfo();

    /**
     * The state of this component
     */
    protected ACConstants.State state = ACConstants.State.Loaded;
    
    /**
     * Holds the best pairs found so far, each as (score, (field, field)). It is created anew in
     * each execute call, but only when the selection search runs.
     */
    protected TopNKeeper<Tuple2<Double, Tuple2<String, String>>> topNPairKeeper;

    /**
     * Returns null until launch has finished execute; after that it wraps every container added by
     * writeContainer.
     */
    public ContainerChannel getContainerChannel() {
        if (state == ACConstants.State.Finished) {
            return DEUtility.createContainerChannel(outputContainers, "outputContainerChannel");
        }
        return null;
    }

    public ComponentDescriptor getDescriptor() {
        return new ACComponentDescriptor("descriptives", "selectionStrategy_",
                "field pair selection component of descriptives engine", SelectionStrategySupportedParams.getSupportedParameters());
    }
    
    /**
     * Runs the selection strategy jobs and writes the resulting field pairs
     */
    protected void execute() {
        // Settings are parsed from the parameters and the var list, so prepareRecordChannel must
        // have built varList before this runs.
        SelectionStrategySettings ssSettings = new SelectionStrategySettings();
        ssSettings.parseParameters(parameters, varList);
        List<Tuple2<String, String>> selectPairList = null;
        List<Tuple2<String, String>> unselectPairList = null;
        List<Tuple2<String, String>> customerPairList = ssSettings.getCustomerFieldPairList();        
        
        if (ssSettings.isRunSelectionStrategy()) {
            // These are the slots left after the enforced pairs. With a threshold of 20 and 5
            // enforced pairs, the keeper retains the 15 highest-scoring pairs.
            int topN = ssSettings.getSelectionStrategyThreshold()
            - ssSettings.getNumOfEnforcedPairs();
            topNPairKeeper = DEUtility.createTopNKeeper(topN);
            int totalNumJobs = ssSettings.getNumOfMRJobs();

            // Each job covers one batch of bivariate index pairs and rereads the whole record
            // channel. Its reduced result is folded into the keeper, so only the running best topN
            // pairs survive between jobs.
            for (int curJob = 0; curJob < totalNumJobs; curJob++) {
                List<Tuple2<Integer, Integer>> curJobBivPair = ssSettings
                        .getBivPairsForJob(curJob);
                SelectionStrategyRedResult redResult = runSelectionStrategy(
                            parameters, new SelectionStrategySharedData(
                                    curJobBivPair, varList));
                DEUtility.updateTopNKeeper(topNPairKeeper, redResult);
            }
            // Input-by-target pairs come first, followed by the keeper's pairs in the order getAll
            // returns them; the scores are dropped.
            selectPairList = new ArrayList<Tuple2<String,String>>();
            selectPairList.addAll(ssSettings.getInputByTargetFieldPairList());
            for(Tuple2<Double, Tuple2<String, String>> tup2 : topNPairKeeper.getAll()) {
                selectPairList.add(tup2.second);
            }
        } else {
            if(log.isEnabledFor(Level.DEBUG)){
                log.debug("No need to call selection strategy");
            }
            // Without the search, the settings supply the final pair list directly and no keeper
            // is created.
            selectPairList = ssSettings.getFieldPairListWithoutRunSS();
        }
        
        // Excluded pairs are derived from the final selected list, so this step must follow
        // selection. When not requested, unselectPairList stays null and its JSON member is left
        // out.
        if (ssSettings.isAppendSSExcludedPairs()) {
            unselectPairList = ssSettings.getExcludedFieldPairList(selectPairList);
        }

        writeContainer(customerPairList, selectPairList, unselectPairList);
    }

    /**
     * Runs the fixed multi-key selection job type and casts the outcome to
     * SelectionStrategyRedResult, whether it came from the finalizer or from the keyed reducer
     * result.
     */
    private SelectionStrategyRedResult runSelectionStrategy(
            Parameters curParameters, ACSerializable sharedData) {
        String jobType = "multiKeySelStrategy";

        SelectionStrategyRedResult result = (SelectionStrategyRedResult) runMapReduceJob(
                jobType, curParameters, varList, sharedData);
        return result;
    }

    /**
     * Chains mapper, reducer and optional finalizer inside this process. The mapper's result map
     * is zipped into a custom record channel that the reducer merges, and the reducer's map is
     * zipped the same way for the finalizer. Each stage gets its own prepareSharedData call on the
     * same sharedData object.
     */
    private ACSerializable runMapReduceJob(String jobType,
            Parameters params, VarList jobVarList,
            ACSerializable sharedData) {
        ACSerializable result = null;
        MapReduceFactory factory = new DEMapReduceFactory();

        // invoke mapper
        Mapper dsMapper = factory.createMapper(jobType);

        dsMapper.initMapper(params, jobVarList, DEUtility
                .prepareSharedData(sharedData));
        // The mapper consumes every record of the single input channel through a fresh iterator on
        // each job.
        dsMapper.processRecords(this.recordChannel.getRecordIterator());

        // generate mapper result
        Map<String, ACSerializable> mapResult = dsMapper.getMapperResults();

        CustomRecordChannel customChannel = DEUtility
                .generateZipCustomRecordChannel("mapResultsChannel", mapResult);

        Reducer dsReducer = factory.createReducer(jobType);

        dsReducer.initReducer(params, jobVarList, DEUtility
                .prepareSharedData(sharedData));

        dsReducer.mergeMapperResults(customChannel.getRecordIterator());

        // generate the reducer result in the variable
        Map<String, ACSerializable> redResult = dsReducer.getReduceResults();

        // prepare the reducer result for finalizer
        customChannel = DEUtility.generateZipCustomRecordChannel(
                "mapResultsChannel", redResult);

        Finalizer finalizer = factory.createFinalizer(jobType);
        
        // without a finalizer the keyed reducer result is used directly
        if (finalizer == null) {
            result = DEUtility.getKeyedResult(redResult);
        } else {
            finalizer.initFinalizer(params, jobVarList, DEUtility
                    .prepareSharedData(sharedData));
            finalizer
                    .mergeReducerResults(customChannel.getRecordIterator());
            result = finalizer.getFinalizerResult();
        }
        
        return result;
    }

    /**
     * Builds a FIELD_PAIR container with one FIELD_PAIR.txt entry tagged with a mime-type metadata
     * pair. It writes a single UTF-8 JSON object holding up to three arrays, then registers the
     * container's readable view as output.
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
        
        // Closing the writer also closes the entry stream, and the container is closed only after
        // the JSON is flushed. On any failure, stream and container are closed and an export
        // ACException is thrown, so nothing is added to outputContainers.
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
     * Writes name as a member whose value is an array of {"0": first, "1": second} objects; for
     * example, the pair (age, income) gives "selectedFieldPairs":[{"0":"age","1":"income"}]. A
     * null or empty list, or a null or empty name, writes nothing, so the member is absent rather
     * than an empty array.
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
    
    public void cancel() {
        this.cancelInfo.setCancel();
    }

    /**
     * Wraps the incoming parameters in MutableParameters; setInputData relies on both fields being
     * set here first.
     */
    public void init(ComponentContext componentContext, Parameters params) {
        this.context = componentContext;
        this.parameters = new MutableParameters(params);
    }

    public void release() {
    }

    /**
     * Input containers play no part; all input arrives through setInputData.
     */
    public void setInputContainers(TraversableBuilder<ContainerChannel> containerBuilder) {
    }

    /**
     * The whole run happens synchronously inside this call, and exceptions from launch reach the
     * caller.
     */
    public void setInputData(TraversableBuilder<RecordChannel> recordBuilder) {
        // ignore Custom Record Channels
        Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(recordBuilder);
        launch(iter);
    }

    /**
     * Requires exactly one record channel. None throws a record-channel error. A second throws a
     * multiple-channels error even though state was already set to Initialized, and launch then
     * marks it Failed.
     */
    private void prepareRecordChannel(Traversable<RecordChannel> iter) {
        if (iter.hasNext()) {
            this.recordChannel = iter.next();
            this.dataModel = this.recordChannel.getDataModel(); // populate datamodel

            this.varList = VarListHelper.createVarList(dataModel, parameters); // populate var list
            this.state = ACConstants.State.Initialized;
        } else {
            throw new ACException(ACMessages.RECORD_CHANNEL_ERROR);
        }

        // throw an exception if there are multiple record channels
        if (iter.hasNext()) {
            throw new ACException(ACMessages.RECORD_MULTIPLE_CHANNELS_ERROR);
        }

    }

    /**
     * execute runs only if preparation reached Initialized. ACExceptions are rethrown as they are,
     * and any other exception is wrapped as an unknown error. In both cases state becomes Failed,
     * so getContainerChannel keeps returning null.
     */
    private void launch(Traversable<RecordChannel> iter) {
        try {
            this.prepareRecordChannel(iter);
            if (this.state == ACConstants.State.Initialized) {
                this.execute();
                this.state = ACConstants.State.Finished;
            }
        } catch(ACException e) {
            this.state = ACConstants.State.Failed;
            throw e;
        } catch(Exception e) {
            ACException ace = new ACException(e, ACMessages.UNKNOWN_ERROR);
            this.state = ACConstants.State.Failed;
            throw ace;
        }
    }
}
