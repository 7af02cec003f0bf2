/*
 * Gives the SDP components a shared init and input-binding step, and subclasses read the results
 * from the protected fields. init keeps the context and wraps the framework parameters in this
 * package's MutableParameters. setInputData splits the non-custom channels by name and fails when
 * no data channel is found. setInputContainers keeps only the last container. cancel and release
 * do nothing here.
 */
package com.qualara.ac.sdp.base;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The common part of the SDP map and reduce components: keeps the context and the parameters, and
 * sorts the input channels into the data channel and the shared data channel (named
 * {@link #SHARED_DATA_CHANNEL}); the input containers are kept as they come.
 */
public abstract class BaseComponent implements AnalyticComponent, RecordProducer {

    private static final Logger log = Logger.getLogger(BaseComponent.class);

    public static final String SHARED_DATA_CHANNEL = "sharedDataChannel";

    protected ComponentContext context;
    protected MutableParameters parameters;
    protected RecordChannel inputRecordChannel;
    protected RecordChannel sharedDataChannel;
    protected ContainerChannel inputContainerChannel;

    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }

    @Override
    public void init(ComponentContext ctx, Parameters params) {
        context = ctx;
        // Wrapped in MutableParameters so that a parameter can later be replaced by name.
        parameters = new MutableParameters(params);
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
        if (inputContainers == null)
            return;
        // Each container overwrites the one before, so only the last is kept. A null argument
        // leaves the field as it was.
        Traversable<ContainerChannel> iter = inputContainers.build();
        while (iter.hasNext()) {
            inputContainerChannel = iter.next();
        }
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        try {
            Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(inputData);
            while (iter.hasNext()) {
                RecordChannel channel = iter.next();
                // Any channel not named sharedDataChannel counts as data; when there are several,
                // the last one wins. The shared channel is optional.
                if (SHARED_DATA_CHANNEL.equals(channel.getName())) {
                    sharedDataChannel = channel;
                } else {
                    inputRecordChannel = channel;
                }
            }
            // A missing data channel is turned into an ACException with the record channel
            // message.
            if (inputRecordChannel == null)
                throw new ACException(ACMessages.RECORD_CHANNEL_ERROR);
        } catch (ACException e) {
            // ACExceptions are logged at error level, when that level is enabled, and rethrown
            // unchanged.
            if (log.isEnabledFor(Level.ERROR))
                log.error("error occurred: " + e);
            throw e;
        } catch (Exception e) {
            // Any other exception is wrapped with the unknown-error message, and the original is
            // kept as the cause.
            throw new ACException(e, ACMessages.UNKNOWN_ERROR);
        }
    }

    @Override
    public void cancel() {
    }

    @Override
    public void release() {
    }
}
