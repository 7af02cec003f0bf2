/*
 * Fans one input channel out to several output channels that all pull from a single shared
 * iterator, so each record goes to whichever channel asks first rather than to a fixed channel.
 * Each output channel wraps the shared iterator in its own ParRecordChannel, which locks on that
 * iterator so concurrent readers never take the same record.
 */
package com.qualara.ac.demux.strategy;

import com.qualara.ac.demux.DemuxStrategy;
import com.qualara.ac.demux.strategy.impl.ParRecordChannel;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.datamodel.DataModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The SameIterator strategy gives the same
 * threadSafe iterator to all front channels.
 *
 *
 */
public class SameIterator implements DemuxStrategy {

    private static final Logger log = Logger.getLogger(SameIterator.class);

    volatile boolean stop;

    RecordIterator it;
    int outputChannels;
    int queueSize;

    public SameIterator(int outputChannels, int queueSize) {
        super();
        this.outputChannels = outputChannels;
        this.queueSize = queueSize;

    }

    @Override
    public Traversable<RecordChannel> run(RecordChannel in) {
        // Taken once per run and kept in a field, so a second run replaces it and the new channels
        // read from whatever iterator the input returns then.
        it = in.getRecordIterator();

        List<RecordChannel> rch = new ArrayList<RecordChannel>();
        DataModel dm = in.getDataModel();

        for (int i = 0; i < outputChannels; i++) {
            rch.add(new ParRecordChannel(i, dm, it));
        }

        return AFUtils.toTraversable(rch
                                          .iterator());
    }

    @Override
    public void stop() {
        stop = true;
    }

}
