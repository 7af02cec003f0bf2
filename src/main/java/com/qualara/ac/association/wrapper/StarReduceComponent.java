/*
 * Runs the reduce side of a star job. init stores the parameters and start time. setInputData
 * separates serialized shared state on "redSharedDataChannel" from the channel carrying mapper
 * output. It then picks ARReducer or GeoInfoReducer by the JobType parameter, initializes it with
 * the shared state and no VarList, and merges the mapper records into one result map.
 * getRecordChannels returns that map as a single custom channel named "redResultsChannel". init,
 * setInputData and getRecordChannels must run in that order, because each reads fields the earlier
 * one filled.
 */
package com.qualara.ac.association.wrapper;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.RecordChannelHelper;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.Reducer;
import com.qualara.ac.association.mapreduce.ARReducer;
import com.qualara.ac.association.mapreduce.GeoInfoReducer;
import com.qualara.ac.association.settings.SupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Reduce component of star.
 */
public class StarReduceComponent implements AnalyticComponent, RecordProducer {
    /**
     * Logger
     */
    private static final Logger log = Logger.getLogger(StarReduceComponent.class);

    /**
     * Set by init and read by setInputData and createReducer, so it must be non-null before
     * setInputData.
     */
    private Parameters parameters = null;
    // The reducerResult is the union information that the reducer returns
    private Map<String, ACSerializable> reducerResult = null;

    /**
     * startTime is taken in init and endTime in release; their difference is the execution time
     * logged at debug level.
     */
    private long startTime = 0;
    private long endTime = 0;

    public String copyright() {
        return "Copyright Example Vendor 2011";
    }

    /**
     * @see com.qualara.analyticframework.componentapi.AnalyticComponent#cancel()
     */
    @Override
    public void cancel() {

    }

    /**
     * @see com.qualara.analyticframework.componentapi.componenttype.RecordProducer#getRecordChannels()
     */
    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        // Yields one channel: the first next() sets hasNext to false, so each call to
        // getRecordChannels gives a fresh single-use Traversable.
        return new Traversable<RecordChannel>() {
            boolean hasNext = true;

            @Override
            public boolean hasNext() {
                return hasNext;
            }

            @Override
            public RecordChannel next() {
                hasNext = false;
                // reducerResult is read when next() runs, so setInputData must have finished
                // first; otherwise the channel carries null.
                return RecordChannelHelper.generateCustomRecordChannel("redResultsChannel",
                        reducerResult);
            }
        };
    }

    /**
     * generate component descriptor
     * 
     * @return ACComponentDescriptor
     */
    @Override
    public ComponentDescriptor getDescriptor() {
        // moduleId "star" and componentId "starReducer" are the names the plans use in their
        // reduce streams and reducer target components, so renaming one side breaks the routing.
        return new ACComponentDescriptor("star", "starReducer", "Reduce Component of star",
                SupportedParameters.getSupportedParameters());
    }

    /**
     * @see com.qualara.analyticframework.componentapi.AnalyticComponent#init(com.qualara.analyticframework.componentapi.ComponentContext,
     *      com.qualara.analyticframework.api.parameters.Parameters)
     */
    @Override
    public void init(ComponentContext context, Parameters parameters) {
        // Starting the clock here means the logged time covers input handling and the whole merge,
        // up to release.
        startTime = System.currentTimeMillis();
        this.parameters = parameters;
    }

    /**
     * @see com.qualara.analyticframework.componentapi.AnalyticComponent#setInputContainers(com.qualara.analyticframework.api.TraversableBuilder)
     */
    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {

    }

    /**
     * @see com.qualara.analyticframework.componentapi.AnalyticComponent#setInputData(com.qualara.analyticframework.api.TraversableBuilder)
     */
    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        if (log.isEnabledFor(Level.DEBUG))
            log.debug("[star reducer] setInputData() Enter");
        // After AFUtils.filterOutCustomRecordChannels, an empty result aborts with
        // ACException(RECORD_CHANNEL_ERROR) before any reducer is made.
        Traversable<RecordChannel> channelIter = AFUtils.filterOutCustomRecordChannels(inputData);
        if (channelIter.hasNext() == false)
            throw new ACException(ACMessages.RECORD_CHANNEL_ERROR);
        // Stays null when only the shared-data channel arrives, and that null is then passed to
        // mergeMapperResults as is.
        RecordIterator mapperResultsIter = null;
        DataInput sharedData = null;
        while (channelIter.hasNext()) {
            RecordChannel recChannel = channelIter.next();
            String name = recChannel.getName();
            if (log.isDebugEnabled() && log.isEnabledFor(Level.DEBUG)) {
                log.debug("Current channel name: " + name);
            }
            // For the shared channel, only the first field of the first record is read, and only
            // if it is OPAQUE. Any other channel is taken as mapper output, and a later one
            // replaces an earlier one.
            if (name.equals("redSharedDataChannel")) {
                RecordIterator recIter = recChannel.getRecordIterator();
                Record rec = recIter.next();
                DataVal val = rec.getField(0);
                if (DataVal.DataType.OPAQUE == val.getDataType()) {
                    // The cast through Object turns the DataVal into an OpaqueVal; array() returns
                    // the whole backing array, so the stream covers it from index 0 whatever the
                    // buffer's position.
                    ByteBuffer byteBuff = ((OpaqueVal) (Object) val).getVal();
                    if (log.isDebugEnabled() && log.isEnabledFor(Level.DEBUG))
                        log.debug("[star reducer] Size of shared data:" + byteBuff.array().length
                                + " bytes");
                    ByteArrayInputStream inStream = new ByteArrayInputStream(byteBuff.array());
                    sharedData = new DataInputStream(inStream);
                }
            } else
                mapperResultsIter = recChannel.getRecordIterator();
        }
        // When createReducer returns null, no merge is done and reducerResult stays null.
        Reducer reducer = this.createReducer();
        if (null != reducer) {
            // The VarList argument is null because this component never reads a data model and
            // only sees mapper output records; initReducer must precede the merge so shared state
            // is in place.
            reducer.initReducer(parameters, null, sharedData);
            // Every record on the mapper output channel is merged here; with a single reduce task,
            // the output of every mapper arrives in this one call.
            reducer.mergeMapperResults(mapperResultsIter);
            reducerResult = reducer.getReduceResults();
        }
        if (log.isEnabledFor(Level.DEBUG))
            log.debug("[star reducer] setInputData() Exit");
    }

    /**
     * @see com.qualara.analyticframework.componentapi.AnalyticComponent#release()
     */
    @Override
    public void release() {
        // endTime is taken and logged only when debug logging is on; for example init at 2000 ms
        // and release at 2600 ms logs 600 ms.
        if (log.isDebugEnabled()) {
            if (log.isEnabledFor(Level.DEBUG))
                log.debug("[star reducer] reducer task finished");
            endTime = System.currentTimeMillis();
            long executionTime = endTime - startTime;
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("[star reducer] execution time: " + executionTime + " ms");
            }
        }
    }

    /**
     * Create a reducer object based on job type
     * 
     * @return Reducer
     */
    private Reducer createReducer() {
        // Uses the same exact, case-sensitive JobType values as StarMapComponent.createMapper, so
        // ARMapper output meets ARReducer and GeoInfoMapper output meets GeoInfoReducer. A missing
        // parameter, a null value or any other string gives null, and a JobType value that is not
        // a StringParamValue makes the cast throw ClassCastException.
        Reducer result = null;
        String jobType = null;
        Parameter param = parameters.getParameter("JobType");
        if (null != param && null != param.getValue())
            jobType = ((StringParamValue) param.getValue()).getValue();
        if (null != jobType) {
            if (jobType.equals("ModelBuilding"))
                result = new ARReducer();
            else if (jobType.equals("GeoInfoCollection"))
                result = new GeoInfoReducer();
        }
        return result;
    }
}
