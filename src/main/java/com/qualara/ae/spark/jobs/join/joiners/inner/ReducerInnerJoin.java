/*
 * Runs the inherited inner join reduce step inside one Spark partition. Each partition item pairs
 * a (partition index, key) tuple with a value whose binaries are the per-data-set records for that
 * key. call takes the first item so the reducer can be initialised with the partition index as
 * task id. It then streams that item and the rest through scalaToAS, which turns each item into
 * one joined JoinBinRecord through discoverRecords and the inherited join. Whatever the reducer
 * emits is forwarded to a BinaryEmitter, and that emitter's iterable becomes the partition's
 * output.
 */
package com.qualara.ae.spark.jobs.join.joiners.inner;

import com.qualara.ae.mapreduce.common.input.Text;
import com.qualara.ae.mapreduce.common.join.JoinBinRecord;
import com.qualara.ae.mapreduce.join.job.InnerJoinReducer;
import com.qualara.ae.spark.functions.ReduceFunc;
import com.qualara.ae.spark.jobs.BinaryEmitter;
import com.qualara.ae.spark.jobs.join.joiners.ListBinary;
import com.qualara.ae.spark.utils.SparkTaskContext;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.Record;
import com.qualara.mapreduce.Binary;
import com.qualara.mapreduce.job.JobProperties;
import com.qualara.mapreduce.task.Emitter;
import com.qualara.mapreduce.task.TaskContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.spark.Accumulator;
import org.apache.spark.api.java.function.PairFlatMapFunction;
import org.apache.spark.broadcast.Broadcast;

import scala.Tuple2;

/**
 * Inner Join reducer adaptation for Spark.
 *
 */
public class ReducerInnerJoin extends InnerJoinReducer implements PairFlatMapFunction<java.util.Iterator<scala.Tuple2<scala.Tuple2<Integer, Binary>,Binary>>,Binary,Binary>{

    private static final Logger log = Logger.getLogger(ReducerInnerJoin.class);
    private static final long serialVersionUID = 1365464792919380315L;
    /**
     * Broadcast job properties, read only in init on the first non-empty partition this instance
     * handles.
     */
    private Broadcast<JobProperties> props;
    /**
     * Passed unchanged into every SparkTaskContext this instance builds.
     */
    private Accumulator<Map<String, Integer>> accumulator;
    /**
     * Makes init run once per instance, so later calls on the same instance keep the task context
     * built from the first partition index.
     */
    private boolean initted = false;

    public ReducerInnerJoin(Broadcast<JobProperties> props,
            Accumulator<Map<String, Integer>> accumulator) {
        this.props = props;
        this.accumulator = accumulator;
    }

    @Override
    public Iterator<Tuple2<Binary, Binary>> call(
            final java.util.Iterator<Tuple2<Tuple2<Integer, Binary>, Binary>> it)
            throws Exception {
        if (log.isEnabledFor(Level.DEBUG)){
            log.debug("Compute join results records: ");
        }

        BinaryEmitter emitter = new BinaryEmitter();
        // An empty partition returns at once with no output and without initialising, because
        // there is no item to read a partition index from.
        if (!it.hasNext()) return emitter.iterable().iterator();
        // The first item is pulled here, before reduce, so that checkInitted can read its
        // partition index; scalaToAS then replays it ahead of the remaining items.
        final Tuple2<Tuple2<Integer, Binary>, Binary> next = it.next();

        checkInitted(next);
        if (log.isEnabledFor(Level.DEBUG)){
            log.debug("Start ensembling joined records ");
        }

        // The anonymous emitter only forwards emit and inProgress to the local BinaryEmitter, so
        // the iterator returned below reflects what reduce emitted.
        super.reduce(scalaToAS(next,it),
                new Emitter<Binary, Binary>() {
                    @Override
                    public void emit(Binary key, Binary value) {
                        emitter.emit(key, value);
                    }

                    public void inProgress() {
                        emitter.inProgress();
                    }
                });


        return emitter.iterable().iterator();
    }

    /**
     * Gives the reducer a record view of the adapted tuples: next returns the JoinBinRecord from
     * the second slot and drops the null key, and progress is always reported as zero.
     */
    protected RecordIterator makeRecordIterator(
            final Iterator<com.qualara.utilities.functional.Tuple2<Text, JoinBinRecord>> input) {
        return new RecordIterator() {
            public boolean hasNext() {
                return input.hasNext();
            }

            @Override
            public Record next() {
                Record rec = input.next()._2();
                return rec;
            }

            public float getProgress() {
                return 0.0f;
            }
        };
    }


    /**
     * Calls init with the index held in the item's key pair on the first call only; that index
     * becomes the task id.
     */
    private void checkInitted(Tuple2<Tuple2<Integer, Binary>, Binary> sparkJoinItem) {
        if (!initted) {
            init(sparkJoinItem._1()._1());//grab partition index
            initted = true;
            if (log.isEnabledFor(Level.DEBUG)){
                log.debug("Done spark ensemble init ....");
            }
        }
    }

    /**
     * Adapts the Spark partition items to the joined record iterator expected by the reducer
     * @param next
     * First item already taken from the partition
     * @param it
     * Remaining partition items
     * @return
     * iterator over joined records
     */
    protected Iterator<com.qualara.utilities.functional.Tuple2<Text, JoinBinRecord>> scalaToAS(
            final Tuple2<Tuple2<Integer, Binary>, Binary> next,
            final java.util.Iterator<Tuple2<Tuple2<Integer, Binary>, Binary>> it) {
        // Returns the pre-taken item first and then delegates to it, turning each source item into
        // exactly one joined record.
        return new Iterator<com.qualara.utilities.functional.Tuple2<Text, JoinBinRecord>>() {
            boolean wasFirst = false;
            // Counts hasNext calls, not records, and is only reported in the warning logged when
            // the source is exhausted.
            long recIterated = 0;
            @Override
            public boolean hasNext() {
                // True while the pre-taken item has not yet been returned, or while it still has
                // items; a null first item is skipped here.
                boolean bRet = !wasFirst && next != null || it.hasNext();
                if (!bRet && log.isEnabledFor(Level.WARN)) {
                    log.warn("recs iterated now " + recIterated);
                }
                recIterated ++;
                return bRet;
            }

            @Override
            public com.qualara.utilities.functional.Tuple2<Text, JoinBinRecord> next() {
                Tuple2<Tuple2<Integer, Binary>, Binary> nextItem = wasFirst ? it.next() : next;
                // The key slot stays null because the reducer view in makeRecordIterator reads
                // only the record.
                com.qualara.utilities.functional.Tuple2<Text, JoinBinRecord> ret = new com.qualara.utilities.functional.Tuple2<Text, JoinBinRecord>(
                        null, composeRecord(nextItem));
                // After the first call, every next reads from it, so calling next once hasNext is
                // false goes straight to it.next().
                wasFirst = true;
                return ret;
            }

            private JoinBinRecord composeRecord(
                    Tuple2<Tuple2<Integer, Binary>, Binary> nextRecordsPair) {
                return new JoinBinRecord(composeJoinedRecord(nextRecordsPair));
            }

            // Does nothing; source items cannot be removed through this iterator.
            @Override
            public void remove() {
            }
        };
    }

    /**
     * Find all joined records and join them into single one
     * @param nextRecordsPair
     * Items to join
     * @return
     * new joined record
     */
    protected Record composeJoinedRecord(Tuple2<Tuple2<Integer, Binary>, Binary> nextRecordsPair) {
        // Example: a ListBinary holding a "left" record and a "right" record gives the map {left,
        // right}, which the inherited join merges into one record.
        Map<String, JoinBinRecord> combination = discoverRecords(nextRecordsPair);
        return join(combination);
    }

    /**
     * Discover left-right record combination
     * @param item
     * Java Tuple items stored for join
     * @return
     * records keyed by their data set
     */
    protected Map<String, JoinBinRecord> discoverRecords(Tuple2<Tuple2<Integer, Binary>, Binary> item) {
        // Keyed by getRecordDataSet, so if two binaries share a data set, the later one in the
        // list replaces the earlier one.
        Map<String, JoinBinRecord> records = new HashMap<String, JoinBinRecord>();

        // The value must be a ListBinary whose entries are JoinBinRecords; any other type fails
        // with ClassCastException here or in the loop.
        List<Binary> inRec = ((ListBinary) item._2()).getBinaries();
        if (log.isEnabledFor(Level.DEBUG)){
            log.debug("Binaries now " + inRec.size());
        }
        for (Binary rec : inRec) {
            JoinBinRecord joinRec = (JoinBinRecord) rec;
            records.put(joinRec.getRecordDataSet(), joinRec);
        }
        return records;
    }

    /**
     * Standard SPSS task context bootstapping
     * @param taskId
     * partition index used as task id
     */
    private void init(int taskId) {
        JobProperties config = props.getValue();
        // The file system is set up from the broadcast properties before super.init receives the
        // task context built from those same properties.
        ReduceFunc.setupFileSystem(config);
        super.init(buildTaskContext(config, taskId));
    }

    private TaskContext buildTaskContext(JobProperties config, int taskId) {
        return new SparkTaskContext(accumulator, taskId, config);
    }



}
