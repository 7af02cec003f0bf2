package com.qualara.ae.mapreduce.join.job;

import com.qualara.ae.mapreduce.common.input.Text;
import com.qualara.ae.mapreduce.common.join.JoinBinRecord;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.mapreduce.Binary;
import com.qualara.mapreduce.binaries.BinRecord;
import com.qualara.mapreduce.job.JobProperties;
import com.qualara.mapreduce.task.Emitter;
import com.qualara.mapreduce.task.PollReduce;
import com.qualara.mapreduce.task.TaskContext;
import com.qualara.utilities.functional.Tuple2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The reducer of a join: its input is the joined records, which it emits (under the name of the
 * job's output, "join.output.name") as they come. A joined record holds the fields of the records
 * of all branches, in branch order ("@joinStream-1" ...); a branch without a record gives null
 * fields, as many as "@joinFields-" + branch says.
 */
public class InnerJoinReducer implements PollReduce<Text, JoinBinRecord, Binary, Binary>, Serializable {

    private static final long serialVersionUID = 1L;

    protected List<String> branches = new ArrayList<String>();
    protected JobProperties properties = new JobProperties();

    @Override
    public void init(TaskContext context) {
        properties = context.getProperties();
        branches.clear();
        for (int i = 1; i <= properties.getInt("@branchNumber", 0); i++)
            branches.add(properties.get("@joinStream-" + i));
    }

    @Override
    public void release() {
    }

    @Override
    public void reduce(Iterator<Tuple2<Text, JoinBinRecord>> input, Emitter<Binary, Binary> emitter) {
        Text name = new Text(properties.get("join.output.name", "join"));
        RecordIterator records = makeRecordIterator(input);
        while (records.hasNext()) {
            Record r = records.next();
            if (r != null)
                emitter.emit(name, r instanceof BinRecord ? (BinRecord) r : new BinRecord(r));
        }
    }

    /**
     * The joined records of the input.
     */
    protected RecordIterator makeRecordIterator(final Iterator<Tuple2<Text, JoinBinRecord>> input) {
        return new RecordIterator() {
            public boolean hasNext() {
                return input.hasNext();
            }

            public Record next() {
                return input.next()._2();
            }

            public float getProgress() {
                return 0;
            }
        };
    }

    /**
     * One record of the records of the branches (by branch name).
     */
    protected Record join(Map<String, JoinBinRecord> records) {
        final List<DataVal> fields = new ArrayList<DataVal>();
        for (String branch : branches) {
            JoinBinRecord r = records.get(branch);
            if (r != null) {
                for (int i = 0; i < r.getNumFields(); i++)
                    fields.add(r.getField(i));
            } else {
                for (int i = 0; i < properties.getInt("@joinFields-" + branch, 0); i++)
                    fields.add(StringVal.makeNull());
            }
        }
        return new Record() {
            public DataVal getField(int pos) {
                return fields.get(pos);
            }

            public int getNumFields() {
                return fields.size();
            }
        };
    }
}
