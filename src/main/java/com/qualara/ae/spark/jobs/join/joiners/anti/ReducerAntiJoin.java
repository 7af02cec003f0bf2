/*
 * Overrides the outer-join record composition so that a joined record is produced only when the
 * data sets present for a key match nonMatchingSources. Otherwise null is returned in place of a
 * record.
 */
package com.qualara.ae.spark.jobs.join.joiners.anti;

import com.qualara.ae.mapreduce.common.input.Text;
import com.qualara.ae.mapreduce.common.join.JoinBinRecord;
import com.qualara.ae.spark.jobs.join.joiners.outer.ReducerOuterJoin;
import com.qualara.mapreduce.Binary;
import com.qualara.mapreduce.job.JobProperties;
import com.qualara.utilities.functional.Tuple2;

import java.util.Map;

import org.apache.spark.Accumulator;
import org.apache.spark.broadcast.Broadcast;

/**
 * Reducer for anti join.
 * 
 */
public class ReducerAntiJoin extends ReducerOuterJoin {

    private static final long serialVersionUID = 5345353543531L;

    public ReducerAntiJoin(Broadcast<JobProperties> props, Accumulator<Map<String, Integer>> accumulator) {
        super(props, accumulator);
    }

    @Override
    protected Tuple2<Text, JoinBinRecord> composeRecord(Text key, 
            scala.Tuple2<scala.Tuple2<Integer, Binary>, Binary> nextRecordsPair) {
        Map<String, JoinBinRecord> records = discoverRecords(nextRecordsPair);
        // When nonMatchingSources is non-empty, the counts must agree first. For example,
        // nonMatchingSources {B} with records from {A, B} gives 1 against 2 and yields null.
        if (!nonMatchingSources.isEmpty() && nonMatchingSources.size() != records.size()) {
            return null;
        }

        // With equal counts, requiring every listed source means the present data sets are exactly
        // nonMatchingSources. An empty nonMatchingSources skips both checks and accepts any
        // records.
        for (String ds : nonMatchingSources) {
            if (!records.containsKey(ds)) {
                return null;
            }
        }

        JoinBinRecord joinedRecord = new JoinBinRecord(join(records));
        // The key slot is left null, and only the joined record is carried.
        return new Tuple2(null, joinedRecord);
    }

}
