/*
 * Mapper variant that runs the job's map task over one partition without discarding that
 * partition's first record. It reads the first tuple, initialises the task with the Integer from
 * its key, and sets the branch name for branch-aware tasks. It then hands an iterator that replays
 * that first tuple before the rest to either the poll or the push runner, and releases the task
 * afterwards. Output is collected in the emitter and returned as its iterator.
 */
package com.qualara.ae.spark.jobs.join;

import com.qualara.ae.spark.ListEmitter;
import com.qualara.ae.spark.functions.Mapper;
import com.qualara.mapreduce.Binary;
import com.qualara.mapreduce.input.BranchAwareKey;
import com.qualara.mapreduce.job.JobProperties;
import com.qualara.mapreduce.task.BranchAwareTask;
import com.qualara.mapreduce.task.PollMap;

import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.spark.Accumulator;
import org.apache.spark.broadcast.Broadcast;

import scala.Tuple2;

/**
 * Implementation of the map function. This is a wrapper to use partition to execute the AE provided map.
 *
 */
public class NoSkipMapper extends Mapper {

    private static final long serialVersionUID = 1234456376698L;
    private static Logger log = Logger.getLogger(NoSkipMapper.class);

    public NoSkipMapper(Broadcast<JobProperties> props, Accumulator<Map<String, Integer>> accumulator) {
        super(props, accumulator);
    }

    @Override
    public Iterator<Tuple2<Binary, Binary>> call(final Iterator<Tuple2<Tuple2<Integer, Binary>, Binary>> it) throws Exception {

        // When no emitter class is configured, a plain ListEmitter collects the output.
        final ListEmitter emitter = emitterClass == null
                ? new ListEmitter()
                : emitterClass.newInstance();
        // An empty partition returns an empty result without initialising or releasing the mapper.
        if (!it.hasNext()) {
            //No data to map
            return emitter.iterable().iterator();
        }
        //First record carries the partition index; it is not skipped but fed to the mapper as well
        Tuple2<Tuple2<Integer, Binary>, Binary> ignore = it.next();
        //Init on first call, for each partition
        if (!initted) {
            // init is skipped once initted is set; it receives the Integer from the first record's
            // key.
            init(ignore._1()._1());
        }


        //Set the branch name for branch aware tasks
        final Tuple2<Integer, Binary> key = ignore._1();
        final boolean isPoll = aeMapper instanceof PollMap;
        if (aeMapper instanceof BranchAwareTask && key instanceof BranchAwareKey) {
            ((BranchAwareTask) aeMapper).setBranchName(((BranchAwareKey)key).getBranch());
        }

        //Switch case to run the mapper
        try {
            // PollMap is checked first, so a task that is both a PollMap and a Map runs as a poll
            // task.
            if (isPoll) {
                // A true result from runPollMap is only logged as a warning; nothing else is done
                // with it.
                if (runPollMap(augmentIterator(it, ignore), emitter)) {
                    if (log.isEnabledFor(Level.WARN)) {
                        log.warn("Done poll processing but there are more records ...");
                    }
                }
            } else if (aeMapper instanceof com.qualara.mapreduce.task.Map) {
                runPushMapper(augmentIterator(it, ignore), emitter);
            } else {
                if (log.isEnabledFor(Level.DEBUG)) {
                    log.debug("No mapper to be executed");
                }
            }
        } finally {
            // release runs even when the mapper throws, and a failure during release is logged
            // instead of rethrown, so it cannot replace the mapper's own exception.
            try {
                if (aeMapper != null) {
                    aeMapper.release();
                }
            } catch (Exception ex) {
                if (log.isEnabledFor(Level.WARN)) {
                    log.warn("Exception on release " + aeMapper, ex);
                }
            }
        }

        return emitter.iterable().iterator();
    }

    /**
     * The first next returns st and later calls delegate to it; for example, st = A with it
     * yielding B and C gives A, B, C.
     */
    private Iterator<Tuple2<Tuple2<Integer, Binary>, Binary>> augmentIterator(final Iterator<Tuple2<Tuple2<Integer, Binary>, Binary>> it, final Tuple2<Tuple2<Integer, Binary>, Binary> st) {
        return new Iterator<Tuple2<Tuple2<Integer, Binary>, Binary>>() {
            boolean is1st = true;

            @Override
            public boolean hasNext() {
                return is1st
                        ? st != null
                        : it.hasNext();
            }

            @Override
            public Tuple2<Tuple2<Integer, Binary>, Binary> next() {
                Tuple2<Tuple2<Integer, Binary>, Binary> nextTuple = is1st
                        ? st
                        : it.next();
                is1st = false;
                return nextTuple;
            }

            @Override
            public void remove() {
                // A remove before anything has been read only skips st; after that, removal is
                // passed to the underlying iterator.
                if (is1st) {
                    is1st = false;
                } else {
                    it.remove();
                }
            }
        };
    }


}
