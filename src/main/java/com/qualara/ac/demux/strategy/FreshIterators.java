/*
 * Splits one input channel into a fixed number of output channels. Each output channel, whenever
 * asked for an iterator, takes a new one from the input and wraps it in a StepIterator that starts
 * at the channel index and steps by the channel count. With 3 channels, channel 1 reads records 1,
 * 4, 7 and so on. The channels together cover each record once only if every input iterator yields
 * the same sequence.
 */
package com.qualara.ac.demux.strategy;

import com.qualara.ac.demux.DemuxStrategy;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.datamodel.DataModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The FreshIterators strategy gives a fresh iterator
 * from the back channel to each front channel.
 *
 */
public class FreshIterators implements DemuxStrategy {

    private int outputChannels;

    public FreshIterators(int outputChannels) {
        this.outputChannels = outputChannels;
    }

    @Override
    public Traversable<RecordChannel> run(final RecordChannel input) {
        List<RecordChannel> l = new ArrayList<RecordChannel>();

        final DataModel dm = input.getDataModel();

        for (int i = 0; i < outputChannels; i++) {

            // Copied into a final local so the anonymous channel can capture this loop's index.
            final int fi = i;

            l.add(new RecordChannel() {

                @Override
                public DataModel getDataModel() {
                    return dm;
                }

                @Override
                public String getName() {
                    return "demux-channel-" + fi;
                }

                @Override
                public RecordIterator getRecordIterator() {
                    return new StepIterator(fi, outputChannels, input.getRecordIterator());
                }

            });

        }

        return AFUtils.toTraversable(l.iterator());
    }

    @Override
    public void stop() {
    }

}
