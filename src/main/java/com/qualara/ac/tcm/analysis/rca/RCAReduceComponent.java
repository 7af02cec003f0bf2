/*
 * Runs the reducer half of the root cause analysis, combining the serialized results that the
 * mappers produced into a single result. setInputData finds the mapper output channel,
 * deserializes each record into an RCAResult and merges the OK results in order. A result that is
 * not OK replaces what has been merged so far and ends the read. The combined result is stored
 * under key "0" and exposed as one custom channel through getRecordChannels.
 */
package com.qualara.ac.tcm.analysis.rca;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ACMapReduceUtils;
import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acbase.RecordChannelHelper;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.tcm.analysis.mapreduce.RCAResult;
import com.qualara.ac.tcm.analysis.parameter.SupportedParameter;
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
import com.qualara.datarecord.Record;
import com.qualara.utilities.control.Progressable;

import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class RCAReduceComponent implements AnalyticComponent, RecordProducer, Progressable {
    private static final Logger log = Logger.getLogger(RCAReduceComponent.class);

    private ACConstants.State state = ACConstants.State.Loaded;
    private float progress = 0f;

    /**
     * Assigned once in setInputData and read by the channel that getRecordChannels returns.
     */
    private Map<String, ACSerializable> redResults;

    @Override
    public ComponentDescriptor getDescriptor() {
        return new ACComponentDescriptor("tcm", "rca_reducer",
            "reducer component of rca component of TCM engine",
            SupportedParameter.getRCASupportedParameters());
    }

    /**
     * The context and parameters are not used; init only moves the state to Initialized.
     */
    @Override
    public void init(ComponentContext context, Parameters parameters) {
        state = ACConstants.State.Initialized;
    }

    @Override
    public void release() {
    }

    /**
     * The reducer needs no containers, because all its input arrives as records.
     */
    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> containers) {
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> recordChannels) {
        // The method runs only once, from Initialized, because it switches the state to Running
        // right away.
        if (state == ACConstants.State.Initialized) {
            state = ACConstants.State.Running;

            try {
                RecordIterator mapperResultsIter = null;
                Traversable<RecordChannel> iter = AFUtils.filterOutCustomRecordChannels(recordChannels);
                while(iter.hasNext()) {
                    RecordChannel recordChannel = iter.next();

                    String name = recordChannel.getName();
                    RecordIterator recordIter = recordChannel.getRecordIterator();

                    // The shared data channel is skipped, and the iterator of the last other
                    // channel is taken as the stream of mapper results.
                    if ("redSharedDataChannel".equals(name)) {
                        continue;
                    }
                    else {
                        mapperResultsIter = recordIter;
                    }
                }

                progress = 0.1f;

                int nResults = 0;
                RCAResult redResult  = null;
                // Custom framework records are removed from the stream so that every remaining
                // record holds one serialized mapper result.
                RecordIterator newIterator = RecordChannelHelper.
                    filterOutCustomRecordIteratorMultiChunks(mapperResultsIter);
                while(newIterator.hasNext()) {
                    Record record = newIterator.next();
                    RCAResult mapResult = ACSerializationUtils.readObject(RCAResult.class, record);

                    if (log.isDebugEnabled() &&
                        log.isEnabledFor(Level.DEBUG)) log.debug("Mapper result " + nResults + ": " + mapResult);

                    // The first result that is not OK becomes the reduced result and stops the
                    // loop, discarding earlier merged results. For example, the sequence OK, OK,
                    // error reduces to that error.
                    if (!mapResult.isOK()) {
                        redResult = mapResult;
                        break;
                    }

                    // The first OK result becomes the base, and each later OK result is merged
                    // into it.
                    if (redResult != null) {
                        redResult.merge(mapResult);
                    }
                    else {
                        redResult = mapResult;
                    }

                    // Counts only the OK results that were merged; a terminating error result is
                    // not counted.
                    nResults++;
                }

                if (log.isEnabledFor(Level.DEBUG)) log.debug("Number of mappers = " + nResults);

                // The single key "0" identifies the reduced output.
                redResults = ACMapReduceUtils.createResults("0", redResult);
            }
            catch (ACException e) {
                state = ACConstants.State.Failed;

                if (log.isEnabledFor(Level.ERROR)) log.error("Error occurred:" + e + "Error message:" + e.getMessage(), e);
                throw e;
            }
            catch (Exception e) {
                state = ACConstants.State.Failed;

                if (log.isEnabledFor(Level.ERROR)) log.error("Set input data error: " + e);
                throw new ACException(e, ACMessages.UNKNOWN_ERROR);
            }

            // These lines are reached only when no exception was thrown; both catch blocks leave
            // the state at Failed.
            progress = 1f;
            state = ACConstants.State.Finished;
        }
    }

    @Override
    public void cancel() {
        state = ACConstants.State.Canceled;
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        // Unlike the mapper, this always returns the one-shot channel, whatever the state is.
        return new Traversable<RecordChannel>() {
            boolean hasNext = true;
            @Override
            public boolean hasNext() {
                return hasNext;
            }

            @Override
            public RecordChannel next() {
                hasNext = false;
                return RecordChannelHelper.generateCustomRecordChannelMultiChunks(
                    "redResultsChannel", redResults);
            }
        };
    }

    @Override
    public float getProgress() {
        return progress;
    }
}
