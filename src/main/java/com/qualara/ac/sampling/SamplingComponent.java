/*
 * Implements the map-side sampler's descriptor, parameter reading, input binding and sampled
 * output. init reads ratio and seed, and setInputData collects the non-custom, non-null input
 * channels. getRecordChannels then wraps each channel in one whose iterator filters records using
 * a freshly seeded Random. Channel i is seeded with seed + i, so channels draw different
 * sequences, yet each one can be reproduced. cancel sets a flag that stops the iterators'
 * read-ahead loop.
 */
package com.qualara.ac.sampling;

import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectIntParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectRealParam;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The map side of sampling (module "samplingComponent", component "samplingModel"), run by the
 * count-and-sample director once it knows the sampling ratio: every input record is kept with
 * probability samplingRatio, drawn from a random generator seeded with randomSeed. A ratio of 1
 * keeps every record and 0 keeps none. Each pass over the output starts the generator afresh,
 * so every pass yields the same sample. Records and data model are the input's.
 */
public class SamplingComponent implements AnalyticComponent, RecordProducer {

    /**
     * Package-private, so other classes of this package can use the same ids and parameter names.
     */
    static final String MODULE_ID = "samplingComponent";
    static final String COMPONENT_ID = "samplingModel";
    static final String SAMPLING_RATIO = "samplingRatio";
    static final String RANDOM_SEED = "randomSeed";

    /**
     * Defaults used when a parameter is absent, null or of another value type: a ratio of 1.0
     * keeps every record, and the seed is 0.
     */
    private double ratio = 1.0;
    private long seed = 0L;
    private final List<RecordChannel> inputs = new ArrayList<RecordChannel>();
    /**
     * Volatile so that a cancel() made on another thread is seen by the hasNext loop.
     */
    private volatile boolean cancelled = false;

    @Override
    public ComponentDescriptor getDescriptor() {
        return new ComponentDescriptor() {
            @Override
            public String getDescription() {
                return "Keeps each record with the sampling ratio's probability";
            }

            @Override
            public String getVendor() {
                return "examplecorp";
            }

            @Override
            public String getCopyright() {
                return null;
            }

            @Override
            public String getVersion() {
                return "0.1";
            }

            @Override
            public Parameters getSupportedParameters() {
                return new Parameters(
                        new ExpectParam(SAMPLING_RATIO, new ExpectRealParam() {
                            {
                                minValue = 0.0;
                                maxValue = 1.0;
                            }
                        }, false),
                        new ExpectParam(RANDOM_SEED, new ExpectIntParam(), false));
            }

            @Override
            public String getComponentId() {
                return COMPONENT_ID;
            }

            @Override
            public String getModuleId() {
                return MODULE_ID;
            }
        };
    }

    @Override
    public void init(ComponentContext context, Parameters parameters) {
        Parameter ratioParam = parameters.getParameter(SAMPLING_RATIO);
        // Accepts a real or an integer value. For example, an integer ratio 1 becomes 1.0, and an
        // integer 0 becomes 0.0.
        if (ratioParam != null && ratioParam.getValue() instanceof RealParamValue
                && ((RealParamValue) ratioParam.getValue()).getValue() != null)
            ratio = ((RealParamValue) ratioParam.getValue()).getValue();
        else if (ratioParam != null && ratioParam.getValue() instanceof IntParamValue
                && ((IntParamValue) ratioParam.getValue()).getValue() != null)
            ratio = ((IntParamValue) ratioParam.getValue()).getValue();
        Parameter seedParam = parameters.getParameter(RANDOM_SEED);
        // Only an integer seed is read; a seed of any other value type leaves the seed at 0.
        if (seedParam != null && seedParam.getValue() instanceof IntParamValue
                && ((IntParamValue) seedParam.getValue()).getValue() != null)
            seed = ((IntParamValue) seedParam.getValue()).getValue();
    }

    @Override
    public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
    }

    @Override
    public void setInputData(TraversableBuilder<RecordChannel> inputData) {
        // Clearing first makes a second call replace the inputs instead of adding to them.
        inputs.clear();
        if (inputData == null)
            return;
        // Custom channels are filtered out and null channels are skipped, so indices count only
        // the channels kept.
        Traversable<RecordChannel> it = AFUtils.filterOutCustomRecordChannels(inputData);
        while (it.hasNext()) {
            RecordChannel channel = it.next();
            if (channel != null)
                inputs.add(channel);
        }
    }

    /**
     * One sampled channel per input channel, named and described like it.
     */
    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        List<RecordChannel> out = new ArrayList<RecordChannel>();
        // The index is the channel's position among the kept inputs, and it becomes the channel's
        // offset from the seed.
        for (int i = 0; i < inputs.size(); i++)
            out.add(sampled(inputs.get(i), i));
        return AFUtils.toTraversable(out.iterator());
    }

    private RecordChannel sampled(final RecordChannel input, final int index) {
        return new RecordChannel() {
            @Override
            public String getName() {
                return input.getName();
            }

            @Override
            public DataModel getDataModel() {
                return input.getDataModel();
            }

            @Override
            public RecordIterator getRecordIterator() {
                // A new Random is made on each call, so every iteration restarts the same
                // sequence. With seed 7, channel 0 uses Random(7) and channel 1 uses Random(8).
                return new SampleIterator(input.getRecordIterator(), new Random(seed + index));
            }
        };
    }

    /**
     * Reads ahead to the next record the generator keeps.
     */
    private class SampleIterator implements RecordIterator {
        private final RecordIterator in;
        private final Random random;
        private Record next;

        SampleIterator(RecordIterator in, Random random) {
            this.in = in;
            this.random = random;
        }

        @Override
        public boolean hasNext() {
            // Suppose the ratio is 0.3 and the draws are 0.52 then 0.11: the first record is
            // dropped and the second is kept. A null record consumes no draw, because the &&
            // short-circuits. Since nextDouble lies in [0, 1), a ratio of 0 keeps nothing and a
            // ratio of 1 keeps everything.
            while (next == null && !cancelled && in.hasNext()) {
                Record r = in.next();
                // One draw per input record, so the sample depends only on the seed and the order.
                if (r != null && random.nextDouble() < ratio)
                    next = r;
            }
            // After a cancel no further input is read, but a record already held still makes this
            // return true.
            return next != null;
        }

        @Override
        public Record next() {
            // When the input is exhausted or the iterator is cancelled, this returns null instead
            // of throwing.
            if (!hasNext())
                return null;
            Record r = next;
            // Emptying the buffer makes the next hasNext read ahead again.
            next = null;
            return r;
        }

        @Override
        public float getProgress() {
            // Reports the input's progress, which counts dropped records as read.
            return in.getProgress();
        }
    }

    @Override
    public void release() {
        // After release, getRecordChannels yields no channels until setInputData is called again.
        inputs.clear();
    }

    @Override
    public void cancel() {
        cancelled = true;
    }
}
