/*
 * Extends the generic Spark partition mapper so that the wrapped task is told which branch it runs
 * for. The branch comes from the constructor or, if none was given, from the key of the first
 * record seen. It is passed to the task before that record is mapped, in both the push path and
 * the poll path. The poll path reads the first record ahead to see its key, then replays it to the
 * task as the first element.
 */
package com.qualara.ae.spark.functions;

import com.qualara.ae.spark.ListEmitter;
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

public class BranchAwareMapper extends Mapper {

    private static final long serialVersionUID = 32522332L;
    private static Logger log = Logger.getLogger(BranchAwareMapper.class);

    /**
     * Null until a constructor or the first BranchAwareKey seen sets it; after that it is kept for
     * every later partition this instance handles.
     */
    private String branchName;

    public BranchAwareMapper(
            Broadcast<JobProperties> props,
            Accumulator<Map<String, Integer>> accumulator) {

        super(props, accumulator);
    }

    public BranchAwareMapper(
            Broadcast<JobProperties> props,
            Accumulator<Map<String, Integer>> accumulator,
            String branchName) {

        super(props, accumulator);
        this.branchName = branchName;
    }

    public BranchAwareMapper(
            Broadcast<JobProperties> props,
            Accumulator<Map<String, Integer>> accumulator,
            String branchName,
            Class<? extends ListEmitter> emitterClass) {

        super(props, accumulator);
        this.branchName = branchName;
        this.emitterClass = emitterClass;
    }

    /**
     * Takes the inner key out of the ((taskId, key), value) tuple; a null tuple, which scalaToAS
     * passes for an empty partition, does nothing.
     */
    protected void checkBranchAware(Tuple2<Tuple2<Integer, Binary>, Binary> kv) {
        if (kv != null) {
            Binary key = kv._1()._2();

            if(log.isEnabledFor(Level.DEBUG))
                log.debug("Check if we have a branch aware : " + aeMapper.getClass().getName() + " " + key.getClass().getName());

            checkBranchAware(key);
        }
    }

    @Override
    protected void checkBranchAware(Binary bkey) {
        // Only a BranchAwareTask receives a branch. Unlike the base class, the name is passed even
        // while it is still null or the key is not a BranchAwareKey.
        if (aeMapper instanceof BranchAwareTask) {
            if (branchName==null && bkey instanceof BranchAwareKey) {
                this.branchName = ((BranchAwareKey)bkey).getBranch();
            }

            if(log.isEnabledFor(Level.DEBUG))
                log.debug("Set branch name for this mapper " + this.branchName);

            ((BranchAwareTask)aeMapper).setBranchName(this.branchName);
        }
    }

    @Override
    protected void runPushMapper(
            Iterator<Tuple2<Tuple2<Integer, Binary>, Binary>> it,
            ListEmitter emitter) {

        com.qualara.mapreduce.task.Map<Binary, Binary, Binary, Binary> mapper = (com.qualara.mapreduce.task.Map<Binary, Binary, Binary, Binary>)aeMapper;

        // stKey limits the branch check to the first record, so the task's branch is set before
        // its first map call.
        boolean stKey = true;
        while (it.hasNext()){
            Tuple2<Tuple2<Integer, Binary>, Binary> kv = it.next();

            if(stKey) {
                checkBranchAware(kv);
                stKey = false;
            }

            Binary key = kv._1()._2();
            Binary value = kv._2();
            mapper.map(key,value,emitter);
        }
    }

    @Override
    protected boolean runPollMap(
            Iterator<Tuple2<Tuple2<Integer, Binary>, Binary>> it,
            ListEmitter emitter) {

        PollMap<Binary, Binary, Binary, Binary> mapper = (PollMap<Binary, Binary, Binary, Binary>)aeMapper;

        // scalaToAS reads the first record up front for the branch check. The return value reports
        // whether the mapper left records unread.
        mapper.map(scalaToAS(it), emitter);

        return it.hasNext();
    }

    @Override
    protected Iterator<com.qualara.utilities.functional.Tuple2<Binary,Binary>> scalaToAS(final Iterator<Tuple2<Tuple2<Integer, Binary>, Binary>> it) {
        // Reading the first record here, before the poll mapper starts, lets the branch come from
        // its key; the record is then replayed as the first element.
        final Tuple2<Tuple2<Integer, Binary>, Binary> nextOne = it.hasNext() ? it.next() : null;

        // A one-element array lets the anonymous iterator change the flag. While the flag is true,
        // hasNext reports on the held record. Example: for records A, B, next returns A from
        // nextOne, then B from it.
        final boolean[] wasFirst = new boolean[] { true };

        checkBranchAware(nextOne);

        Iterator<com.qualara.utilities.functional.Tuple2<Binary,Binary>> itRet = new Iterator<com.qualara.utilities.functional.Tuple2<Binary,Binary>>() {

            @Override
            public boolean hasNext() {
                if(wasFirst[0])
                    return nextOne != null;
                else
                    return it.hasNext();
            }

            @Override
            public com.qualara.utilities.functional.Tuple2<Binary, Binary> next() {
                Tuple2<Tuple2<Integer, Binary>, Binary> next = wasFirst[0] ? nextOne : it.next();
                wasFirst[0] = false;
                return new com.qualara.utilities.functional.Tuple2<Binary, Binary>(next._1()._2(),next._2());
            }

            @Override
            public void remove() {
                // no-op
            }
        };

        return itRet;
    }
}
