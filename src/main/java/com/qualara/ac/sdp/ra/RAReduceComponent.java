/*
 * Runs the reduce side of an ra job. `init` stores the parameters and the "mrJobType" job type.
 * `setInputData` then runs `runJob` once. `runJob` reads an optional "redSharedDataChannel" whose
 * first opaque field is either passed on raw or deserialized into a VarList, depending on the job
 * type. It takes the remaining channel as the mapper results, then has the factory-made reducer
 * merge them. `getRecordChannels` packs `reducerResult` into a zip custom channel named
 * "redResultsChannel" when it is read.
 */
package com.qualara.ac.sdp.ra;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.Reducer;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.sdp.base.SDPUtils;
import com.qualara.ac.sdp.mr.SDPMapReduceFactory;
import com.qualara.ac.sdp.settings.SDPJobType;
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
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;
import com.qualara.utilities.control.Progressable;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Reducer component of the ra component in SDP engine
 */
public class RAReduceComponent implements AnalyticComponent, Progressable, RecordProducer {

    private static final Logger log = Logger.getLogger(RAReduceComponent.class);

    protected Parameters parameters = null;
    protected String mrJob = null;
    /**
     * Null until `runJob` completes; read each time the output channel's `next` is called.
     */
    protected Map<String, ACSerializable> reducerResult = null;
    /**
     * Moves from Loaded to Initialized in `init`, to Running in `setInputData`, then to Finished
     * or Failed.
     */
    protected ACConstants.State state = ACConstants.State.Loaded;

    @Override
    public ComponentDescriptor getDescriptor()
    {
        if (log.isEnabledFor(Level.INFO)) {
            log.info("Enter getDescriptor");
        }
        return new ACComponentDescriptor("sdp", "ra_reducer",
                "reducer component of ra component of " + "SDP engine",
            SDPSupportedParameters.getSupportedParameters());
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        return new Traversable<RecordChannel>() {
            boolean hasNext = true;

            @Override
            public boolean hasNext() {
                return hasNext;
            }

            @Override
            public RecordChannel next() {
                hasNext = false;
                // The channel is built from `reducerResult` at the moment of the call, so reading
                // before the reducer runs passes null to `generateZipCustomRecordChannel`.
                return SDPUtils.generateZipCustomRecordChannel("redResultsChannel", reducerResult);
            }
        };
    }

    @Override
    public float getProgress() {
        // Always reports 0.
        return 0;
    }

    @Override
    public void cancel() {
    }

    @Override
    public void init(ComponentContext context, Parameters parameters) {
        this.parameters = parameters;
        ParamParser parser = ParamParser.getParser(parameters);
        this.mrJob = parser.getString("mrJobType");
        this.state = ACConstants.State.Initialized;
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        // Only the first call after `init` does any work.
        if (state == ACConstants.State.Initialized) {
            state = ACConstants.State.Running;
            try {
                Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(inputData);
                runJob(mrJob, iter);
            } catch (ACException e) {
                state = ACConstants.State.Failed;
                if (log.isEnabledFor(Level.ERROR)) {
                    // Logged at error level with the stack trace before the exception is rethrown
                    // unchanged.
                    log.error("Error occurred:" + e + "Error message:" + e.getMessage(), e);
                }
                throw e;
            } catch (Exception e) {
                state = ACConstants.State.Failed;
                throw new ACException(e, ACMessages.UNKNOWN_ERROR);
            }
            // Reached only when `runJob` returns without throwing.
            state = ACConstants.State.Finished;
        }
    }

    @Override
    public void release() {
    }

    /**
     * `varList` and `sharedData` are filled only from the shared-data channel. If that channel is
     * missing or its field is not OPAQUE, the reducer is initialized with both null.
     */
    private void runJob(String job, Traversable<RecordChannel> iter) {
        VarList varList = null;
        RecordIterator mapperResultsIter = null;
        DataInput sharedData = null;

        while (iter.hasNext()) {
            RecordChannel ch = iter.next();
            String name = ch.getName();
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("Current channel name: " + name);
            }
            // The iterator is fetched for every channel, before the name is checked.
            RecordIterator it = ch.getRecordIterator();
            if(name.equals("redSharedDataChannel")) {
                Record inRec = it.next();
                DataVal val = inRec.getField(0);
                if (DataVal.DataType.OPAQUE == val.getDataType()) {
                    ByteBuffer byteBuff = ((OpaqueVal)val).getVal();
                    ByteArrayInputStream inStream = new ByteArrayInputStream(byteBuff.array());
                    DataInputStream dataInput = new DataInputStream(inStream);
                    try {
                        // For MULTIKEY_BIVARIATE_COMPUTATION, the raw stream is the shared data.
                        // For any other type, the bytes are a serialized VarList, and `sharedData`
                        // is null.
                        if (mrJob.equals(SDPJobType.MULTIKEY_BIVARIATE_COMPUTATION.toString())) {
                            sharedData = dataInput;
                        } else {
                            varList = new VarList();
                            // `readObject` consumes the stream, which is why the stream is not
                            // also passed on as shared data.
                            varList.readObject(dataInput);
                            sharedData = null;
                        }
                    } catch (IOException e) {
                        // An IOException becomes an ACException with SERIALIZATION_ERROR, which
                        // `setInputData` logs and rethrows with state Failed.
                        throw new ACException(ACMessages.SERIALIZATION_ERROR);
                    }
                }
            } else {
                // The last non-shared channel wins. If there is none, null is passed to
                // `mergeMapperResults`.
                mapperResultsIter = it;
            }
        }

        Reducer reducer = new SDPMapReduceFactory().createReducer(mrJob);
        // The reducer type comes from `mrJob`, the same value used for the shared-data branch.
        reducer.initReducer(parameters, varList, sharedData);
        reducer.mergeMapperResults(mapperResultsIter);
        reducerResult = reducer.getReduceResults();
    }
}
