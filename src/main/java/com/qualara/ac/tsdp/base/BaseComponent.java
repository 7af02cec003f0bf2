/*
 * Base for analytic components: it stores the context and parameters given at init and picks its
 * input channels from the builders it receives. Subclasses read the protected fields, so init and
 * the setInput calls must run before they use them.
 */
package com.qualara.ac.tsdp.base;

import com.qualara.ac.acbase.MutableParameters;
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

public abstract class BaseComponent implements AnalyticComponent, RecordProducer {

    private static Logger log = Logger.getLogger(BaseComponent.class);

    @Override
    public void cancel() {

    }

    @Override
    public void init(ComponentContext ctx, Parameters params) {
        context = ctx;
        // Parameters are held in a mutable wrapper so subclasses can adjust them later.
        parameters = new MutableParameters(params);
    }

    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
        // Every container is visited, but only the last one stays in inputContainer.
        Traversable<ContainerChannel> iter = inputContainers.build();
        while (iter.hasNext()) {
            inputContainer = iter.next();
        }
    }

    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        try {
            Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(inputData);
            while (iter.hasNext()) {
                RecordChannel channel = iter.next();
                // The channel carrying shared data is kept apart and never becomes the main record
                // channel.
                if (channel.getName().equals(TSDPConstants.SHARED_DATA_CHANNEL)) {
                    sharedDataChannel = channel;
                    continue;
                }
                // Each remaining channel overwrites the previous one, so with several data
                // channels the last one wins.
                inputRecordChannel = channel;

            }
            // At least one channel besides the shared-data channel is required.
            if (inputRecordChannel == null)
                throw new ACException(ACMessages.RECORD_CHANNEL_ERROR);
        } catch (ACException e) {
            if (log.isEnabledFor(Level.ERROR))
                log.error("error occured: " + e);
            throw e;
        } catch (Exception e) {
            throw new ACException(e, ACMessages.UNKNOWN_ERROR);
        }
    }

    public void release() {

    }

    protected RecordChannel inputRecordChannel;
    protected ContainerChannel inputContainer;
    protected ComponentContext context;
    protected MutableParameters parameters;
    protected RecordChannel sharedDataChannel;
}
