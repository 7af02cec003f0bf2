/*
 * Runs the map side of a star job inside one task. init stores the parameters and start time.
 * setInputData sorts the incoming record channels into serialized shared state from
 * "mapSharedDataChannel" and a data channel, and builds a VarList from that channel's data model.
 * It then picks ARMapper or GeoInfoMapper by the JobType parameter and runs it over the data
 * channel's records. The mapper's result map is kept in mapResult, and getRecordChannels returns
 * it as one custom channel named "mapResultsChannel". init must run before setInputData, and
 * setInputData before getRecordChannels, because each reads fields the earlier one set.
 */
package com.qualara.ac.association.wrapper;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.RecordChannelHelper;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.Mapper;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.association.mapreduce.ARMapper;
import com.qualara.ac.association.mapreduce.GeoInfoMapper;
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
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;
import com.qualara.utilities.control.Progressable;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Map component of star.
 */
public class StarMapComponent implements AnalyticComponent, Progressable, RecordProducer {
    /**
     * Logger
     */
    protected static final Logger log = Logger.getLogger(StarMapComponent.class);

    /**
     * Set by init and read by setInputData and createMapper, so it must be non-null before
     * setInputData.
     */
    protected Parameters parameters = null;
    /**
     * These three are filled by the last non-shared channel seen in setInputData; when several
     * such channels arrive, a later one replaces an earlier one.
     */
    protected DataModel dataModel = null;
    protected VarList varList = null;
    protected RecordChannel recordChannel = null;
    // The mapResult is the union information that the mapper returns
    protected Map<String, ACSerializable> mapResult = null;

    /**
     * startTime is taken in init and endTime in release; their difference is the execution time
     * logged at debug level.
     */
    private long startTime = 0;
    private long endTime = 0;

    public StarMapComponent() {
        super();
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
                // mapResult is read when next() runs, not when the Traversable is built, so
                // setInputData must have finished first.
                return RecordChannelHelper.generateCustomRecordChannel("mapResultsChannel",
                        mapResult);
            }
        };
    }

    /**
     * @see com.qualara.utilities.control.Progressable#getProgress()
     */
    @Override
    public float getProgress() {
        // Progress is not tracked; the value is always 0.
        return 0;
    }

    /**
     * generate component descriptor
     * 
     * @return ACComponentDescriptor
     */
    @Override
    public ComponentDescriptor getDescriptor() {
        // moduleId "star" and componentId "starMapper" are the names the plans use in their map
        // streams and mapper target components, so renaming one side breaks the routing.
        return new ACComponentDescriptor("star", "starMapper", "Map Component of star",
                SupportedParameters.getSupportedParameters());
    }

    /**
     * @see com.qualara.analyticframework.componentapi.AnalyticComponent#init(com.qualara.analyticframework.componentapi.ComponentContext,
     *      com.qualara.analyticframework.api.parameters.Parameters)
     */
    @Override
    public void init(ComponentContext context, Parameters parameters) {
        // Starting the clock here means the logged time covers input handling and the whole map
        // run, up to release.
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
            log.debug("[star mapper] setInputData() Enter");
        // After AFUtils.filterOutCustomRecordChannels, an empty result aborts with
        // ACException(RECORD_CHANNEL_ERROR) before any mapper is made.
        Traversable<RecordChannel> it = AFUtils.filterOutCustomRecordChannels(inputData);
        if (it.hasNext() == false)
            throw new ACException(ACMessages.RECORD_CHANNEL_ERROR);
        DataInput sharedData = null;
        while (it.hasNext()) {
            RecordChannel recChannel = it.next();
            String name = recChannel.getName();
            if (log.isDebugEnabled() && log.isEnabledFor(Level.DEBUG)) {
                log.debug("Current channel name: " + name);
            }
            // Only the first field of the first record is read, and only if its type is OPAQUE;
            // any other type leaves sharedData null, and the mapper is then initialized without
            // shared state.
            if (name.equals("mapSharedDataChannel")) {
                RecordIterator recIter = recChannel.getRecordIterator();
                Record rec = recIter.next();
                DataVal val = rec.getField(0);
                if (DataVal.DataType.OPAQUE == val.getDataType()) {
                    // The cast through Object turns the DataVal into an OpaqueVal; array() returns
                    // the whole backing array, so the stream covers it from index 0 whatever the
                    // buffer's position.
                    ByteBuffer byteBuff = ((OpaqueVal) (Object) val).getVal();
                    if (log.isDebugEnabled() && log.isEnabledFor(Level.DEBUG))
                        log.debug("[star mapper] Size of shared data:" + byteBuff.array().length
                                + " bytes");
                    ByteArrayInputStream inStream = new ByteArrayInputStream(byteBuff.array());
                    sharedData = new DataInputStream(inStream);
                }
            } else {
                // Every channel not named for shared data is taken as the data source, and its
                // model plus the parameters give the VarList the mapper needs.
                recordChannel = recChannel;
                dataModel = recordChannel.getDataModel();
                varList = VarListHelper.createVarList(dataModel, parameters);
            }
        }
        // When createMapper returns null, no map work is done and mapResult stays null, so the
        // output channel then carries null.
        Mapper mapper = this.createMapper();
        if (null != mapper) {
            // initMapper must come before processRecords so the mapper has its parameters,
            // variables and shared state before the first record.
            mapper.initMapper(parameters, varList, sharedData);
            // Call mapper processRecords(), this loop is where the actual map work is performed
            mapper.processRecords(this.recordChannel.getRecordIterator());
            // The map is held until getRecordChannels publishes it.
            mapResult = mapper.getMapperResults();
        }
        if (log.isEnabledFor(Level.DEBUG))
            log.debug("[star mapper] setInputData() Exit");
    }

    /**
     * @see com.qualara.analyticframework.componentapi.AnalyticComponent#release()
     */
    @Override
    public void release() {
        // endTime is taken and logged only when debug logging is on; for example init at 1000 ms
        // and release at 4500 ms logs 3500 ms.
        if (log.isDebugEnabled()) {
            if (log.isEnabledFor(Level.DEBUG))
                log.debug("[star mapper] mapper task finished");
            endTime = System.currentTimeMillis();
            long executionTime = endTime - startTime;
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("[star mapper] execution time: " + executionTime + " ms");
            }
        }
    }

    /**
     * Create a mapper object based on job type
     * 
     * @return Mapper
     */
    private Mapper createMapper() {
        // Precondition: JobType, when present, must hold a StringParamValue, or the cast throws
        // ClassCastException. The match is exact and case-sensitive: "ModelBuilding" gives
        // ARMapper, "GeoInfoCollection" gives GeoInfoMapper, and a missing parameter, a null value
        // or any other string such as "modelbuilding" gives null.
        Mapper result = null;
        String jobType = null;
        Parameter param = parameters.getParameter("JobType");
        if (null != param && null != param.getValue())
            jobType = ((StringParamValue) param.getValue()).getValue();
        if (null != jobType) {
            if (jobType.equals("ModelBuilding"))
                result = new ARMapper();
            else if (jobType.equals("GeoInfoCollection"))
                result = new GeoInfoMapper();
        }
        return result;
    }
}
