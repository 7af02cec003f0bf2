package com.qualara.analyticframework.directorrunner;

import com.qualara.ac.demux.DemuxStrategy;
import com.qualara.ac.demux.strategy.FreshIterators;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;
import com.qualara.utilities.config.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Fans the input of a data-parallel plan out to several map tasks, as input splits do: the
 * demux strategy gives every task its own share of the records (with FreshIterators task i reads
 * records i, i+n, i+2n ...), so each record is mapped exactly once. The parts keep the input's
 * name, so the map tasks' outputs of the same name come together again.
 */
final class DemuxedInput {

    /**
     * Setting (Config or JVM system property) for the number of map tasks of data-parallel plans
     * that give no mapper hint; default 1.
     */
    static final String MAP_TASKS = "af.map.tasks";

    private DemuxedInput() {
    }

    /**
     * The number of map tasks for a data-parallel plan: its hint, else the MAP_TASKS setting.
     */
    static int mapTasks(Integer hint) {
        return Math.max(1, hint != null ? hint : Config.getInt(MAP_TASKS, 1));
    }

    /**
     * The input split into the given number of parts with the FreshIterators strategy.
     */
    static List<RecordChannel> split(RecordChannel input, int parts) {
        return split(input, new FreshIterators(parts));
    }

    static List<RecordChannel> split(final RecordChannel input, DemuxStrategy strategy) {
        List<RecordChannel> result = new ArrayList<RecordChannel>();
        Traversable<RecordChannel> channels = strategy.run(input);
        while (channels.hasNext()) {
            final RecordChannel part = channels.next();
            result.add(new RecordChannel() {
                @Override
                public String getName() {
                    return input.getName();
                }

                @Override
                public DataModel getDataModel() {
                    return part.getDataModel();
                }

                @Override
                public RecordIterator getRecordIterator() {
                    return new LookAhead(part.getRecordIterator());
                }
            });
        }
        return result;
    }

    /**
     * Makes hasNext safe to call any number of times: the demux iterators move on at every
     * hasNext, so one record is taken ahead and held until next hands it out.
     */
    private static class LookAhead implements RecordIterator {
        private final RecordIterator it;
        private Record held;
        private boolean done;

        LookAhead(RecordIterator it) {
            this.it = it;
        }

        @Override
        public boolean hasNext() {
            if (held == null && !done) {
                if (it.hasNext())
                    held = it.next();
                done = held == null;
            }
            return held != null;
        }

        @Override
        public Record next() {
            if (!hasNext())
                return null;
            Record r = held;
            held = null;
            return r;
        }

        @Override
        public float getProgress() {
            return it.getProgress();
        }
    }
}
