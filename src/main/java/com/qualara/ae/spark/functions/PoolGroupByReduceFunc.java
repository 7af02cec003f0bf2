/*
 * Reduce step for grouped Spark input that runs only poll-style reducers. getReduceExec returns a
 * ThreadScope body that, when applied, flattens each (key, values) group into a stream of
 * key-value pairs, lets the PollReduce pull from that stream, and then releases the reducer. A
 * reducer that is not a PollReduce is released without being run or logged, while a missing
 * reducer is logged at debug level.
 */
package com.qualara.ae.spark.functions;

import com.qualara.ae.spark.ListEmitter;
import com.qualara.mapreduce.Binary;
import com.qualara.mapreduce.exceptions.TaskCompletedException;
import com.qualara.mapreduce.job.JobProperties;
import com.qualara.mapreduce.task.Emitter;
import com.qualara.mapreduce.task.PollReduce;
import com.qualara.utilities.thread.ThreadScope;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.spark.Accumulator;
import org.apache.spark.broadcast.Broadcast;

import scala.Tuple2;

public class PoolGroupByReduceFunc extends ReduceFunc<Iterable<Binary>>
{
    private static final long serialVersionUID = 6572342760558033030L;

    private static Logger log = Logger.getLogger(PoolGroupByReduceFunc.class);

    public PoolGroupByReduceFunc(Broadcast<JobProperties> props, Accumulator<Map<String, Integer>> accumulator) {
        super(props, accumulator);
    }

    @Override
    protected ThreadScope.ScopeEx2<Void, IOException, InterruptedException> getReduceExec(
            final Iterator<Tuple2<Tuple2<Integer, Binary>, Iterable<Binary>>> fin,
            final ListEmitter emitter) {

        // The body does nothing until the caller applies it, and it reads the inherited aeReducer
        // at that time.
        return new ThreadScope.ScopeEx2<Void, IOException, InterruptedException>() {
            @Override
            public Void apply() throws IOException, InterruptedException {
                try {
                    try {

                        if(aeReducer != null) {
                            if (aeReducer instanceof PollReduce) {
                                // hasLeft is true when the reducer returned with pairs still
                                // unread, which only leads to a warning.
                                boolean hasLeft = doPollReduce(fin, emitter);

                                if (hasLeft && log.isEnabledFor(Level.WARN))
                                    log.warn("Done poll processing. Not all records were iterated");
                            }
                        } else {
                            if(log.isEnabledFor(Level.DEBUG))
                                log.debug("No reducer to be executed");
                        }

                    } catch (TaskCompletedException t) {
                        if(log.isEnabledFor(Level.INFO))
                            log.info("StopRecordsIteration with : " + t.getMessage());
                    } finally {
                        // Release is attempted on every exit from the inner block, and its
                        // failures are only logged.
                        try {
                            if (aeReducer != null)
                                aeReducer.release();
                        } catch (Exception ex) {
                            if (log.isEnabledFor(Level.WARN))
                                log.warn("Exception on release PoolReduce " + aeReducer, ex);
                        }
                    }

                    return null;
                } catch (Exception t) {
                    throw new IOException(t);
                }
            }
        };
    }

    private boolean doPollReduce(final Iterator<Tuple2<Tuple2<Integer, Binary>, Iterable<Binary>>> input,
                                 final Emitter<Binary, Binary> emitter) {
        PollReduce<Binary, Binary, Binary, Binary> reducer = (PollReduce<Binary, Binary, Binary, Binary>)aeReducer;

        Iterator<com.qualara.utilities.functional.Tuple2<Binary, Binary>> it = makeInputIterator(input);

        reducer.reduce(it, emitter);

        // Reports whether the flattened stream still holds pairs, that is, whether the reducer
        // stopped early.
        return it.hasNext();
    }

    private static Iterator<com.qualara.utilities.functional.Tuple2<Binary, Binary>> makeInputIterator(
            final Iterator<Tuple2<Tuple2<Integer, Binary>, Iterable<Binary>>> input) {

        Iterator<com.qualara.utilities.functional.Tuple2<Binary, Binary>> it =
                new Iterator<com.qualara.utilities.functional.Tuple2<Binary, Binary>>() {

                    // State of the flattening: the group being read and its key, which is reused
                    // for every value in that group.
                    private Iterator<Binary> currentIterator = null;
                    private Binary currentKey = null;

                    @Override
                    public boolean hasNext() {
                        // More pairs exist while the current group has values left or the input
                        // has further groups.
                        return input.hasNext()
                                || (currentIterator != null && currentIterator.hasNext());
                    }

                    @Override
                    public com.qualara.utilities.functional.Tuple2<Binary, Binary> next() {
                        // A new group is fetched only once the current one is used up. Example:
                        // groups (k1, [a, b]) and (k2, [c]) yield (k1, a), (k1, b), (k2, c), with
                        // the task id of the outer key dropped.
                        if(currentIterator == null || !currentIterator.hasNext()) {
                            Tuple2<Tuple2<Integer, Binary>, Iterable<Binary>> item = input.next();

                            currentKey = item._1._2;
                            currentIterator = item._2.iterator();
                        }

                        return new com.qualara.utilities.functional.Tuple2<Binary, Binary>(currentKey, currentIterator.next());
                    }

                    @Override
                    public void remove() {
                        // no-op
                    }
                };

        return it;
    }
}
