/*
 * Runs the map side of an ra job inside the SDP engine. `init` stores the parameters and reads the
 * job type from "mrJobType". `setInputData` then splits the incoming record channels into an
 * optional shared-data channel and a data channel, builds a variable list from the data channel's
 * model, and runs the mapper that `SDPMapReduceFactory` creates for the job type over the data
 * records. The mapper's output is kept in `outputRecordChannel`, which `getRecordChannels` hands
 * out as its one channel. `init` must run before `setInputData`, and `setInputData` must run
 * before the channel is read.
 */
package com.qualara.ac.sdp.ra;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.Mapper;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.sdp.base.MutableParameters;
import com.qualara.ac.sdp.base.SDPUtils;
import com.qualara.ac.sdp.mr.MapRecordChannelProducer;
import com.qualara.ac.sdp.mr.SDPMapReduceFactory;
import com.qualara.ac.sdp.settings.SDPSupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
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
 * Mapper component of the ra component in SDP engine
 */
public class RAMapComponent implements AnalyticComponent, Progressable, RecordProducer {
    private static final Logger log = Logger.getLogger(RAMapComponent.class);

    protected Parameters parameters = null;
    protected DataModel dataModel = null;
    protected VarList varList = null;
    /**
     * Stays null until `setInputData` succeeds. It is either the mapper's own output channel or a
     * zip custom channel named "mapResultsChannel".
     */
    protected RecordChannel outputRecordChannel;
    /**
     * `init` sets this to Initialized and `setInputData` sets it to Running; it becomes Failed on
     * error and Canceled on `cancel`. `setInputData` works only from Initialized, so a repeated
     * call or a call after `cancel` does nothing.
     */
    protected ACConstants.State state = ACConstants.State.Loaded;
    /**
     * In this class it is set only once, to 0.8, after the mapper has produced its output.
     */
    protected float progress = 0;
    protected CancelInfo cancelInfo = new CancelInfo();
    /**
     * Job type string from the "mrJobType" parameter; the factory uses it to choose the mapper.
     */
    protected String mrJob = null;

    @Override
    public ComponentDescriptor getDescriptor() {
        if (log.isEnabledFor(Level.INFO)) {
            log.info("Enter getDescriptor");
        }
        // Builds a new descriptor on every call, for engine "sdp" and component "ra_mapper".
        return new ACComponentDescriptor("sdp", "ra_mapper",
                "mapper component of ra component of " + "SDP engine",
            SDPSupportedParameters.getSupportedParameters());
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        if (log.isEnabledFor(Level.INFO)) {
            log.info("Enter getRecordChannels");
        }

        // Yields one element. The field is read when `next` is called, not when the traversable is
        // created, so it is null if `setInputData` has not finished.
        return new Traversable<RecordChannel>() {
            boolean hasNext = true;
            @Override
            public boolean hasNext() {
                return hasNext;
            }
            @Override
            public RecordChannel next() {
                hasNext = false;
                return outputRecordChannel;
            }
        };
    }

    @Override
    public float getProgress() {
        return progress;
    }

    @Override
    public void cancel() {
        // Setting Canceled stops a later `setInputData` from running the mapper.
        cancelInfo.setCancel();
        state = ACConstants.State.Canceled;
    }

    @Override
    public void init(ComponentContext context, Parameters parameters) {
        state = ACConstants.State.Initialized;
        // The copy is kept in the field, but the parser is built from the caller's parameters.
        this.parameters = new MutableParameters(parameters);
        ParamParser parser = ParamParser.getParser(parameters);
        this.mrJob = parser.getString("mrJobType");
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        if (state == ACConstants.State.Initialized) {
            state = ACConstants.State.Running;
            try {
                Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(inputData);
                RecordChannel dataChannel = null;
                DataInput sharedData = null;
                // The channel named "mapSharedDataChannel" supplies shared data, and every other
                // channel is taken as the data channel. With several data channels, the last one
                // wins. With none, `dataChannel.getDataModel()` throws, and the generic catch
                // turns this into an UNKNOWN_ERROR with state Failed.
                while(iter.hasNext()) {
                    RecordChannel recordChannel = iter.next();
                    String name = recordChannel.getName();
                    if(log.isDebugEnabled() && log.isEnabledFor(Level.DEBUG)) {
                        log.debug("Current channel name: " + name);
                    }
                    if(name.equals("mapSharedDataChannel")) {
                        RecordIterator it = recordChannel.getRecordIterator();
                        // Only field 0 of the first record is read. If that field is not OPAQUE,
                        // `sharedData` stays null and the mapper gets null.
                        Record inRec = it.next();
                        DataVal val = inRec.getField(0);
                        if(log.isDebugEnabled() && log.isEnabledFor(Level.DEBUG)) {
                            log.debug("val toString: " + val);
                        }
                        if (DataVal.DataType.OPAQUE == val.getDataType()) {
                            ByteBuffer byteBuff = ((OpaqueVal)val).getVal();
                            if(log.isDebugEnabled() && log.isEnabledFor(Level.DEBUG)) {
                                log.debug("Buffer size of input varList in reducer: " + byteBuff.array().length);
                            }
                            // The stream reads the buffer's backing array, not its position and
                            // limit.
                            ByteArrayInputStream inStream = new ByteArrayInputStream(byteBuff.array());
                            sharedData = new DataInputStream(inStream);
                        }
                    } else {
                        dataChannel = recordChannel;
                    }
                }
                dataModel = dataChannel.getDataModel();
                // The variable list combines the data channel's model with the parameter copy made
                // in `init`.
                varList = VarListHelper.createVarList(dataModel, parameters);
                Mapper mapper = new SDPMapReduceFactory().createMapper(mrJob);
                mapper.initMapper(parameters, varList, sharedData);
                mapper.processRecords(dataChannel.getRecordIterator());
                // A mapper that produces its own record channel is used directly. Otherwise its
                // named serializable results are packed into a zip custom channel.
                if (mapper instanceof MapRecordChannelProducer) {
                    outputRecordChannel = ((MapRecordChannelProducer)mapper).getMapOutRecordChannel();
                } else {
                    Map<String, ACSerializable> mapResult = mapper.getMapperResults();
                    outputRecordChannel = SDPUtils.generateZipCustomRecordChannel(
                            "mapResultsChannel", mapResult);
                }
                progress = 0.8f;
            } catch (ACException e) {
                // Any failure marks the component Failed. An ACException is rethrown as it is, and
                // other exceptions are wrapped.
                state = ACConstants.State.Failed;
                if(log.isDebugEnabled() && log.isEnabledFor(Level.DEBUG)) {
                    log.debug("Error occurred:" + e);
                }
                // An ACException is logged at debug level only, then rethrown unchanged.
                throw e;
            } catch (Exception e) {
                state = ACConstants.State.Failed;
                throw new ACException(e, ACMessages.UNKNOWN_ERROR);
            }
        }
    }

    @Override
    public void release() {
    }
}
