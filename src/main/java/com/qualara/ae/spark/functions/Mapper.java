/*
 * Runs a configured map task over one Spark partition and returns the pairs it emitted. call reads
 * the first record to get the task id and the key, builds the task from the ae.map.class property
 * when initted is false, and passes a branch to branch-aware tasks. It puts the first record back
 * unless its key reports a negative position. It then drives the task either by letting it pull
 * records (PollMap) or by pushing each record (Map), releases the task, and returns the emitter's
 * output.
 */
package com.qualara.ae.spark.functions;

import com.qualara.ae.mapreduce.common.input.rec.RecordKeyWritable;
import com.qualara.ae.spark.ListEmitter;
import com.qualara.ae.spark.utils.SparkTaskContext;
import com.qualara.ae.spark.utils.SparkUtils;
import com.qualara.mapreduce.Binary;
import com.qualara.mapreduce.hadoop.job.JobBuilder;
import com.qualara.mapreduce.input.BranchAwareKey;
import com.qualara.mapreduce.job.JobProperties;
import com.qualara.mapreduce.task.BranchAwareTask;
import com.qualara.mapreduce.task.PollMap;
import com.qualara.mapreduce.task.Task;
import com.qualara.mapreduce.task.TaskContext;
import com.qualara.utilities.collections.PushBackIterator;

import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.spark.Accumulator;
import org.apache.spark.api.java.function.PairFlatMapFunction;
import org.apache.spark.broadcast.Broadcast;

import scala.Tuple2;

public class Mapper implements PairFlatMapFunction<Iterator<Tuple2<Tuple2<Integer,Binary>,Binary>>,Binary,Binary> {

    private static final long serialVersionUID = 145345345657885L;
    private static Logger log = Logger.getLogger(Mapper.class);

    protected boolean initted;
    protected Broadcast<JobProperties> props;
    /**
     * Stays null when init finds no ae.map.class; call then skips both mapper paths and returns
     * the emitter's output without mapping.
     */
    protected Task aeMapper = null;
    protected Accumulator<Map<String, Integer>> accumulator;
    /**
     * Optional emitter type. When null, call asks SparkUtils for the default emitter for the job
     * properties; otherwise it creates this class through its no-argument constructor.
     */
    protected Class<? extends ListEmitter> emitterClass;

    public Mapper(Broadcast<JobProperties> props, Accumulator<Map<String, Integer>> accumulator) {
        this.props = props;
        this.accumulator = accumulator;
    }

    protected void checkBranchAware(Binary bkey) {
        if (aeMapper instanceof BranchAwareTask) {
            if (bkey instanceof BranchAwareKey) {
                String branch = ((BranchAwareKey)bkey).getBranch();

                if(log.isEnabledFor(Level.DEBUG))
                    log.debug("Set branch for this mapper " + branch);

                ((BranchAwareTask)aeMapper).setBranchName(branch);
            }
        }
    }

    @Override
    public Iterator<Tuple2<Binary, Binary>> call(Iterator<Tuple2<Tuple2<Integer,Binary>,Binary>> it) throws Exception {
        ListEmitter emitter =
                (emitterClass == null)
                        ? SparkUtils.getDefaultEmitter(this.props.value())
                        : emitterClass.newInstance();

        // An empty partition returns at once, without building or initialising the task.
        if(!it.hasNext())
            return emitter.iterable().iterator();

        // The first record is consumed to get its task id, the integer of the outer key, for init
        // and its inner key for the branch check.
        Tuple2<Tuple2<Integer, Binary>, Binary> ignore = it.next();
        Binary bkey = ignore._1()._2();
        boolean putBack = true;

        // A RecordKeyWritable with a negative position is dropped instead of mapped; any other key
        // type is always put back. Example: position 0 is put back, position -1 is not.
        if(bkey instanceof RecordKeyWritable)
            putBack = ((RecordKeyWritable)bkey).getPosition() >= 0;

        if(log.isEnabledFor(Level.DEBUG))
            log.debug("Put back the first record : " + putBack + " : " + ignore._2);

        if(!initted)
            init(ignore._1()._1());

        // The path is chosen by type, and PollMap is checked first, so a task that implements both
        // interfaces is pulled from rather than pushed to.
        boolean isPoll = aeMapper instanceof PollMap;

        checkBranchAware(bkey);

        if(putBack) { // the first record was only read for its key; hand it to the mapper as well
            it = new PushBackIterator(it, ignore);
            if(log.isEnabledFor(Level.DEBUG))
                log.debug("Record put back");
        }

        try {
            if (isPoll) {
                // hasLeft is true when the task returned before the iterator ran out; the
                // remaining records are not mapped, and only a warning is logged.
                boolean hasLeft = runPollMap(it, emitter);
                if(hasLeft && log.isEnabledFor(Level.WARN))
                    log.warn("Done poll processing. Not all records were iterated");

            } else {

                if (aeMapper instanceof com.qualara.mapreduce.task.Map) {
                    runPushMapper(it, emitter);
                } else {
                    if(log.isEnabledFor(Level.DEBUG))
                        log.debug("No mapper to be executed");
                }
            }
        } finally {
            // Release runs after either path, even if mapping throws, and a failure in release is
            // logged rather than thrown, so it cannot replace a mapping exception.
            try {
                if (aeMapper != null)
                    aeMapper.release();
            } catch (Exception ex) {
                if (log.isEnabledFor(Level.WARN))
                    log.warn("Exception on release " + aeMapper, ex);
            }

        }

        return emitter.iterable().iterator();
    }

    protected void runPushMapper(
            Iterator<Tuple2<Tuple2<Integer, Binary>, Binary>> it,
            ListEmitter emitter) {

        com.qualara.mapreduce.task.Map<Binary, Binary, Binary, Binary> mapper = (com.qualara.mapreduce.task.Map<Binary, Binary, Binary, Binary>)aeMapper;

        while (it.hasNext()){
            Tuple2<Tuple2<Integer, Binary>, Binary> kv = it.next();
            Binary key = kv._1()._2();
            Binary value = kv._2();
            mapper.map(key,value,emitter);
        }
    }

    protected boolean runPollMap(
            Iterator<Tuple2<Tuple2<Integer, Binary>, Binary>> it,
            ListEmitter emitter) {

        PollMap<Binary, Binary, Binary, Binary> mapper = (PollMap<Binary, Binary, Binary, Binary>)aeMapper;

        if(log.isEnabledFor(Level.DEBUG))
            log.debug("Running the real mapper: " + mapper);

        mapper.map(scalaToAS(it), emitter);

        return it.hasNext();
    }

    /**
     * Adapts the Spark tuples to the job library's Tuple2 by dropping the task id from the key
     * pair. It reads lazily from the same iterator, so records the mapper leaves unread stay in it
     * for runPollMap's final check.
     */
    protected Iterator<com.qualara.utilities.functional.Tuple2<Binary,Binary>> scalaToAS(final Iterator<Tuple2<Tuple2<Integer, Binary>, Binary>> it) {

        Iterator<com.qualara.utilities.functional.Tuple2<Binary,Binary>> result = new Iterator<com.qualara.utilities.functional.Tuple2<Binary,Binary>>() {

            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public com.qualara.utilities.functional.Tuple2<Binary, Binary> next() {
                Tuple2<Tuple2<Integer, Binary>, Binary> next = it.next();

                Binary k = next._1()._2();
                Binary v = next._2();

                return new com.qualara.utilities.functional.Tuple2<Binary, Binary>(k,v);
            }

            @Override
            public void remove() {
                // no-op
            }
        };

        return result;
    }

    protected void init(int taskId) {
        JobProperties config = this.props.getValue();
        String mapperClassName = config.get("ae.map.class");

        if(log.isEnabledFor(Level.DEBUG))
            log.debug("Using the real mapper: " + mapperClassName);

        // File system setup runs before the task is built and initialised.
        ReduceFunc.setupFileSystem(config);

        if (mapperClassName != null && !mapperClassName.isEmpty()) {
            // makeInstance builds the named class as a Task, and init gives it a SparkTaskContext
            // that carries the accumulator, the task id and the job properties.
            aeMapper = JobBuilder.makeInstance(mapperClassName, Task.class);
            aeMapper.init(buildTaskContext(taskId));
        } else {
            if(log.isEnabledFor(Level.INFO))
                log.info("Empty ae.map.class");
        }
    }

    private TaskContext buildTaskContext(int taskId) {
        return new SparkTaskContext(accumulator, taskId, this.props.getValue());
    }
}
