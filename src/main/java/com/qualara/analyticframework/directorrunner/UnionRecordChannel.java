/*
 * Chains several record channels into one: the iterator drains each branch in list order and hands
 * every record, with its branch index, to the plan for conversion. The output data model is built
 * once under the lock and cached, and getRecordIterator builds it before any record is read.
 */
package com.qualara.analyticframework.directorrunner;

import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.directorapi.plans.UnionExecutionPlan;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.List;

/**
 * How the in-process executor runs a union plan: one channel reading the branches (the run's
 * inputs) one after another, each record turned into an output record by the plan. The plan gets
 * the branches' data models when the output data model is first asked for.
 */
class UnionRecordChannel implements RecordChannel {
    static final String NAME = "union";

    private final UnionExecutionPlan plan;
    private final List<RecordChannel> branches;
    private DataModel dataModel;

    UnionRecordChannel(UnionExecutionPlan plan, List<RecordChannel> branches) {
        this.plan = plan;
        this.branches = branches;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public synchronized DataModel getDataModel() {
        if (dataModel == null) {
            List<DataModel> models = new ArrayList<DataModel>();
            for (RecordChannel branch : branches)
                models.add(branch.getDataModel() == null ? new DataModel() : branch.getDataModel());
            dataModel = plan.getOutputDataModel(models);
        }
        return dataModel;
    }

    @Override
    public RecordIterator getRecordIterator() {
        getDataModel();
        return new RecordIterator() {
            private int branch = 0;
            private RecordIterator current = branches.isEmpty() ? null : branches.get(0).getRecordIterator();

            @Override
            public boolean hasNext() {
                // Skips exhausted branches, empty ones included, and opens each next branch's
                // iterator only when it is reached; once every branch is done, current stays null.
                while (current != null && !current.hasNext()) {
                    branch++;
                    current = branch < branches.size() ? branches.get(branch).getRecordIterator() : null;
                }
                return current != null;
            }

            @Override
            public Record next() {
                if (!hasNext())
                    return null;
                Record r = current.next();
                // The branch index tells the plan which input the record came from.
                return r == null ? null : plan.toOutputRecord(branch, r);
            }

            @Override
            public float getProgress() {
                if (branches.isEmpty() || current == null)
                    return 1f;
                // Finished branches count as whole units: with 4 branches and the third one half
                // read, progress is (2 + 0.5) / 4 = 0.625.
                return (branch + current.getProgress()) / branches.size();
            }
        };
    }
}
