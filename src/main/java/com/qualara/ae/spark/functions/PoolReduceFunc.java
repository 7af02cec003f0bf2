/*
 * Runs a poll-style reducer over one Spark partition of ((task id, key), value) records. The
 * inherited call method creates the reducer and then applies the scope built here inside a user
 * scope. That scope drops the task id from each key and hands a lazy iterator to the reducer,
 * which pulls records and writes results into the shared ListEmitter. A TaskCompletedException
 * counts as an early stop, not a failure, and the reducer is released whatever the outcome.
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

public class PoolReduceFunc extends ReduceFunc<Binary> {

    private static final long serialVersionUID = 1771798081859541387L;
    private static final Logger log = Logger.getLogger(PoolReduceFunc.class);

    public PoolReduceFunc(Broadcast<JobProperties> props, Accumulator<Map<String, Integer>> accumulator) {
        super(props, accumulator);
    }

    @Override
    protected ThreadScope.ScopeEx2<Void, IOException, InterruptedException> getReduceExec(final Iterator<Tuple2<Tuple2<Integer, Binary>, Binary>> fin, final ListEmitter emitter) {
        ThreadScope.ScopeEx2<Void, IOException, InterruptedException> reduceExec = new ThreadScope.ScopeEx2<Void, IOException, InterruptedException>() {
            @Override
            public Void apply() throws IOException, InterruptedException {
                Iterator<Tuple2<Tuple2<Integer, Binary>, Binary>> iter = fin;
                try {
                    if(log.isEnabledFor(Level.DEBUG)){
                        log.debug("Running pool reduce using " + aeReducer);
                    }
                    // aeReducer stays null when the job sets no reduce class or the class cannot
                    // be made; then no record is read or emitted.
                    if (aeReducer != null) {
                        // Only PollReduce tasks run here; any other Task type is released without
                        // consuming input, so the output stays empty.
                        if (aeReducer instanceof PollReduce<?, ?, ?, ?>) {
                            // true means the reducer returned while input remained, for example
                            // after reading 3 of 10 records.
                            boolean hasNext = doPollReduce(iter, emitter); 
                            if (hasNext && log.isEnabledFor(Level.WARN)) {
                                log.warn("Done poll processing. Not all records were iterated");
                            }
                        } else {
                            if (log.isEnabledFor(Level.WARN)) {
                                log.warn("No reducer was run, no record was emitted ("+aeReducer.getClass().getName()+")");
                            }
                        }
                    } else {
                        if (log.isEnabledFor(Level.DEBUG)) {
                            log.debug("No reducer to be executed");
                        }
                    }
                } catch (TaskCompletedException e) {
                    if (log.isEnabledFor(Level.INFO)) {
                        log.info("StopRecordsIteration with : " + e.getMessage());
                    }
                } catch (Exception e) {
                    // Wrapping fits the scope's declared IOException, so ReduceFunc sees any
                    // reducer failure as an IOException.
                    throw new IOException(e);
                } finally {
                    try {
                        if (aeReducer != null) {
                            // Release runs after success, early stop and failure alike; an
                            // exception here is only logged so it cannot replace the original
                            // failure.
                            aeReducer.release();
                        }
                    } catch (Exception ex) {
                        if (log.isEnabledFor(Level.WARN)) {
                            log.warn("Exception on release PoolReduce " + aeReducer, ex);
                        }
                    }
                }
                return null;
            }
        };
        return reduceExec;
    }

    private boolean doPollReduce(final Iterator<Tuple2<Tuple2<Integer, Binary>, Binary>> input, final Emitter<Binary, Binary> emitter) {
        @SuppressWarnings("unchecked")
        PollReduce<Binary, Binary, Binary, Binary> reducer = (PollReduce<Binary, Binary, Binary, Binary>) aeReducer;
        Iterator<com.qualara.utilities.functional.Tuple2<Binary, Binary>> it = makeInputIterator(input);
        reducer.reduce(it, emitter);
        // Checked after reduce returns; the adapter delegates to the partition iterator, so this
        // reports unread records without consuming one.
        return it.hasNext();
    }

    /**
     * Converts records lazily, one per next call, e.g. ((4, k), v) becomes (k, v); remove does
     * nothing, so reducers cannot drop source records.
     */
    private static Iterator<com.qualara.utilities.functional.Tuple2<Binary, Binary>> makeInputIterator(final Iterator<Tuple2<Tuple2<Integer, Binary>, Binary>> input) {
        return new Iterator<com.qualara.utilities.functional.Tuple2<Binary, Binary>>() {
            @Override
            public boolean hasNext() {
                return input.hasNext();
            }

            @Override
            public com.qualara.utilities.functional.Tuple2<Binary, Binary> next() {
                Tuple2<Tuple2<Integer, Binary>, Binary> next = input.next();
                return new com.qualara.utilities.functional.Tuple2<Binary, Binary>(next._1._2, next._2);
            }

            @Override
            public void remove() {
            }
        };
    }
}
