/*
 * Runs the inherited outer join reduce step inside one Spark partition, fed by the chained full
 * outer joins. call uses the first item's partition index to initialise the reducer once. It then
 * streams the items through scalaToAS, whose look-ahead iterator composes one record per item with
 * composeRecord and skips any item that holds none of the data sets in nonMatchingSources.
 * discoverRecords walks the nested tuples and Optionals of each item to collect its JoinBinRecords
 * by data set. Emitted pairs go to a BinaryEmitter, whose iterable becomes the partition's output.
 */
package com.qualara.ae.spark.jobs.join.joiners.outer;

import org.apache.spark.api.java.Optional;
import com.qualara.ae.mapreduce.common.input.Text;
import com.qualara.ae.mapreduce.common.join.JoinBinRecord;
import com.qualara.ae.mapreduce.join.job.OuterJoinReducer;
import com.qualara.ae.spark.functions.ReduceFunc;
import com.qualara.ae.spark.jobs.BinaryEmitter;
import com.qualara.ae.spark.utils.SparkTaskContext;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.Record;
import com.qualara.mapreduce.Binary;
import com.qualara.mapreduce.binaries.BinRecord;
import com.qualara.mapreduce.job.JobProperties;
import com.qualara.mapreduce.task.Emitter;
import com.qualara.mapreduce.task.TaskContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.spark.Accumulator;
import org.apache.spark.api.java.function.PairFlatMapFunction;
import org.apache.spark.broadcast.Broadcast;

import scala.Tuple2;

/*
 * Outer Join reducer adaptation for Spark
 */
public class ReducerOuterJoin extends OuterJoinReducer implements PairFlatMapFunction<Iterator<Tuple2<Tuple2<Integer,Binary>,Binary>>,Binary,Binary>{

    private static Logger log = Logger.getLogger(ReducerOuterJoin.class);
    private static final long serialVersionUID = 1365464792919380315L;
    private Broadcast<JobProperties>      props;
    private Accumulator<Map<String, Integer>> accumulator;
    /**
     * Makes init run once per instance, so the task id stays the first partition index this
     * instance sees.
     */
    private boolean                       initted = false;

    public ReducerOuterJoin(Broadcast<JobProperties> props, Accumulator<Map<String, Integer>> accumulator) {
        this.props = props;
        this.accumulator = accumulator;
    }

    @Override
    public Iterator<Tuple2<Binary, Binary>> call(final java.util.Iterator<Tuple2<Tuple2<Integer, Binary>, Binary>> it)
            throws Exception {
        if (log.isEnabledFor(Level.DEBUG)){
            log.debug("Compute join results records: ");
        }

        BinaryEmitter emitter = new BinaryEmitter();
        // An empty partition returns with no output and is never initialised.
        if (!it.hasNext()) return emitter.iterable().iterator();
        // Pulled ahead of reduce so that its partition index can be read; scalaToAS replays it
        // before the remaining items.
        final Tuple2<Tuple2<Integer, Binary>, Binary> next = it.next();

        checkInitted(next);
        if (log.isEnabledFor(Level.DEBUG)){
            log.debug("Start ensembling joined records ");
        }

        // The emitter only forwards to the local BinaryEmitter, whose iterable is returned once
        // reduce finishes.
        super.reduce(scalaToAS(next,it),
                new Emitter<Binary, Binary>(){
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
     * Record view for the reducer: next returns the JoinBinRecord from the second slot, and
     * progress is always zero.
     */
    protected RecordIterator makeRecordIterator(
            final Iterator<com.qualara.utilities.functional.Tuple2<Text, JoinBinRecord>> input){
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

    private void checkInitted(Tuple2<Tuple2<Integer, Binary>, Binary> sparkJoinItem) {
        if (!initted) {
            init(sparkJoinItem._1()._1());//grab partition index
            initted = true;
            if (log.isEnabledFor(Level.DEBUG)){
                log.debug("Done spark ensemble init ....");
            }
        }
    }

    private Iterator<com.qualara.utilities.functional.Tuple2<Text, JoinBinRecord>> scalaToAS(
            final Tuple2<Tuple2<Integer, Binary>, Binary> next,
            final java.util.Iterator<Tuple2<Tuple2<Integer,Binary>,Binary>> it) {
                // Look-ahead iterator: hasNext does the composing and stores the result in itNext,
                // while next only hands that result over, so callers must call hasNext before each
                // next.
                return new Iterator<com.qualara.utilities.functional.Tuple2<Text,JoinBinRecord>>(){
                    boolean wasFirst = false;
                    // True means itNext has already been handed out, or none has been made yet,
                    // and hasNext must advance; false means a record is waiting.
                    boolean consumed = true;
                    com.qualara.utilities.functional.Tuple2<Text, JoinBinRecord> itNext;

                    @Override
                    public boolean hasNext() {
                        boolean bRet = true;
                        if (consumed) {//user had grab previous available record
                            //need go forward to next
                            boolean bNoSelection = true;
                            // Skips items whose composeRecord returns null. Example: for items [x,
                            // y] where x holds no non-matching data set, the first hasNext
                            // composes x (null), then y, and returns true with y held in itNext.
                            while (bNoSelection && bRet) {//while not selected suitable record to work with
                                bRet = !wasFirst && next != null || it.hasNext();
                                if (bRet) { //than compose (derive) output record
                                    Tuple2<Tuple2<Integer, Binary>, Binary> nextItem = wasFirst ? it.next() : next;
                                    itNext = composeRecord(null, nextItem);
                                    wasFirst = true;
                                    bNoSelection = itNext == null;
                                }
                            }
                            // Drops to false only when a record is held, so repeated hasNext calls
                            // return true without advancing; on exhaustion it stays true, and
                            // later calls check the source again and return false.
                            consumed = !bRet;
                        } else { //had not have in hand available
                            bRet = true;
                        }
                        return bRet;
                    }

                    @Override
                    public com.qualara.utilities.functional.Tuple2<Text, JoinBinRecord> next() {
                        // Without a preceding hasNext, this returns the last composed record
                        // again, or null before the first one.
                        consumed = true;
                        return itNext;
                    }

                    @Override
                    public void remove() {
                    }
                };
            }

    /**
     *
     * @param key
     * Key
     * @param nextRecordsPair
     * Items to join
     * @return
     * new Outer joined record
     */
    protected com.qualara.utilities.functional.Tuple2<Text, JoinBinRecord> composeRecord(Text key, Tuple2<Tuple2<Integer,Binary>,Binary> nextRecordsPair) {
        Map<String,JoinBinRecord> records = discoverRecords(nextRecordsPair);
        boolean hasNonMatchingDSRecord = false;
        for (String ds:nonMatchingSources){
            if (records.containsKey(ds)){
                hasNonMatchingDSRecord = true;
                break;
            }
        }
        // Example: with nonMatchingSources {"A"}, the records {A, B} are joined, while {B} alone
        // gives null and is skipped; when the set is empty, every item is joined.
        if (!hasNonMatchingDSRecord && !nonMatchingSources.isEmpty()) {//cannot emit full outer join record
            return null;
        }

        // The key is left null; only the joined record is read downstream.
        JoinBinRecord joinedRecord = new JoinBinRecord(join(records));
        return new com.qualara.utilities.functional.Tuple2<Text, JoinBinRecord>(null, joinedRecord);
    }

    /**
     * Standard SPSS task context bootstapping
     * @param taskId
     * partition index used as task id
     */
    private void init(int taskId) {
        JobProperties config = props.getValue();
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("Job Properies " + config);
        }
        // The file system is set up from the broadcast properties before super.init receives the
        // task context.
        ReduceFunc.setupFileSystem(config);
        super.init(buildTaskContext(config, taskId));
    }

    /**
     * Takes Object so it can recurse through whatever nesting the chained full outer joins
     * produce; it returns an empty map for null or for any unhandled type.
     */
    protected Map<String, JoinBinRecord> discoverRecords(Object item){
        Map<String, JoinBinRecord> records = new HashMap<String, JoinBinRecord>();
        if (item != null) {
            // A JoinBinRecord leaf is stored under its data set name.
            if (item instanceof JoinBinRecord) {
                JoinBinRecord joinBinRec = (JoinBinRecord) item;
                records.put(joinBinRec.getRecordDataSet(), joinBinRec);//we get 1 by 1
            } else if (item instanceof Optional) {
                // A Spark Optional is empty when the key was missing from that stream, and in that
                // case it adds nothing.
                Optional<BinRecord> optionalRecord = (Optional<BinRecord>) item;
                if (optionalRecord.isPresent()) {
                    records.putAll(discoverRecords(optionalRecord.get()));
                }
            } else if (item instanceof Tuple2) {
                // Both sides are walked, _1 before _2, so if a data set appears twice, the record
                // found on the _2 side replaces the other; the Integer index in the key pair adds
                // nothing.
                records.putAll(discoverRecords(((Tuple2) item)._1()));
                records.putAll(discoverRecords(((Tuple2) item)._2()));
            }
        }
        return records;
    }

    private TaskContext buildTaskContext(JobProperties config, int taskId) {
        return new SparkTaskContext(accumulator, taskId, config);
    }



}
