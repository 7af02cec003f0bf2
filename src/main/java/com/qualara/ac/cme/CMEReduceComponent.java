/*
 * Merges mapper output for one job and emits the merged results as a single custom multi-chunk
 * channel named redResultsChannel. init reads jobName. setInputData takes the serialized shared
 * data from redSharedDataChannel and the mapper results from the other channel. It then asks
 * CMEMapReduceFactory for the Reducer that matches jobName, initializes that reducer, feeds it the
 * mapper records and keeps its named results. getRecordChannels serves those results, so it should
 * be read only after setInputData has completed.
 */
package com.qualara.ac.cme;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmapreduce.Reducer;
import com.qualara.ac.cme.base.CMEMapReduceFactory;
import com.qualara.ac.cme.settings.SupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.utilities.control.Progressable;

import java.io.DataInput;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 
 * class CMEReduceComponent: cme reducer
 * 
 */
public class CMEReduceComponent implements AnalyticComponent, Progressable,
        RecordProducer {

    private static final Logger log = Logger
            .getLogger(CMEReduceComponent.class);
    private ACConstants.State state = ACConstants.State.Loaded;
    private float progress = 0f;

    /**
     * Kept as given and passed to the reducer without being copied.
     */
    private Parameters parameters;
    private String jobName;
    /**
     * Results keyed by name; null until setInputData completes.
     */
    private Map<String, ACSerializable> redResults;

    @Override
    public ComponentDescriptor getDescriptor() {
        log.info("getDescriptor");
        return new ACComponentDescriptor("cme", "cme_reducer",
                "reducer component of cme engine",
                SupportedParameters.getSupportedParameters());
    }

    @Override
    public void init(ComponentContext context, Parameters params) {

        log.info("init");
        this.parameters = params;
        ParamParser parser = ParamParser.getParser(this.parameters);
        this.jobName = parser.getString("jobName");
        log.info("jobName: " + this.jobName);
        state = ACConstants.State.Initialized;
    }

    @Override
    public void release() {

    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> builder) {

    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        if (log.isDebugEnabled()) {
            log.debug("enter setInputData");
        }
        // Runs only once, from Initialized; later calls do nothing beyond the debug logging.
        if (state == ACConstants.State.Initialized) {
            state = ACConstants.State.Running;
            RecordIterator mapperResultsIter;
            DataInput sharedData;
            try {
                mapperResultsIter = null;
                sharedData = null;
                // Every channel from the builder is examined, including custom ones.
                Traversable<RecordChannel> iter = inputData.build();

                while (iter.hasNext()) {
                    RecordChannel recordChannel = iter.next();
                    String name = recordChannel.getName();
                    RecordIterator recordIter = recordChannel
                            .getRecordIterator();

                    // Only the first shared-data record is read. The last non-shared channel
                    // supplies the mapper results, and either value stays null if its channel is
                    // absent.
                    if ("redSharedDataChannel".equals(name)) {
                        sharedData = ACSerializationUtils
                                .createDataInput(recordIter.next());
                    } else {
                        mapperResultsIter = recordIter;
                    }

                }

                progress = 0.1f;

                CMEMapReduceFactory factory = new CMEMapReduceFactory();
                // The reducer type is chosen by the same jobName string the director used to name
                // the plan.
                Reducer reducer = factory.createReducer(this.jobName);
                // The reducer has to be initialized with the parameters and shared data before it
                // merges mapper results.
                reducer.initReducer(this.parameters, null, sharedData);
                reducer.mergeMapperResults(mapperResultsIter);
                // Keeps the reducer's named results for getRecordChannels.
                this.redResults = reducer.getReduceResults();

            } catch (ACException e) {
                state = ACConstants.State.Failed;
                log.error("Error occurred:" + e + "Error message:"
                        + e.getMessage(), e);
                throw e;
            } catch (Exception e) {
                state = ACConstants.State.Failed;
                log.error("Set input data error: " + e);
                throw new ACException(e, ACMessages.UNKNOWN_ERROR);
            }
            progress = 1f;
            state = ACConstants.State.Finished;
        }
        if (log.isDebugEnabled()) {
            log.debug("exit setInputData");
        }
    }

    @Override
    public void cancel() {
        log.info("cancel");
        state = ACConstants.State.Canceled;

    }

    @Override
    public float getProgress() {
        return this.progress;
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        log.info("getRecordChannels");
        if (log.isDebugEnabled()) {
            log.debug("enter getRecordChannels");
        }
        return new Traversable<RecordChannel>() {
            // Yields exactly one channel; the flag turns false on the first next call.
            boolean hasNext = true;

            @Override
            public boolean hasNext() {
                return this.hasNext;
            }

            @Override
            public RecordChannel next() {
                this.hasNext = false;

                // Built when next is called, from whatever redResults holds at that moment.
                return RecordChannelHelper
                        .generateCustomRecordChannelMultiChunks(
                                "redResultsChannel",
                                redResults);
            }
        };
    }

}
