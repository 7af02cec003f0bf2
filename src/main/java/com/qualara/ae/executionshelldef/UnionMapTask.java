package com.qualara.ae.executionshelldef;

import com.qualara.ae.executionshelldef.MapReduceExecutionShell.JobSpec;
import com.qualara.ae.mapreduce.common.input.Text;
import com.qualara.analyticframework.directorapi.plans.UnionExecutionPlan;
import com.qualara.mapreduce.Binary;
import com.qualara.mapreduce.binaries.BinRecord;
import com.qualara.mapreduce.task.BranchAwareTask;
import com.qualara.mapreduce.task.Emitter;
import com.qualara.mapreduce.task.Map;
import com.qualara.mapreduce.task.TaskContext;

/**
 * The map task of a union: each record of its branch (the branch's position among the inputs)
 * becomes the output record the union plan makes of it, under the name of the output.
 */
public class UnionMapTask implements Map<Binary, Binary, Binary, Binary>, BranchAwareTask {

    private JobSpec spec;
    private Text name;
    private int branch;

    @Override
    public void init(TaskContext context) {
        spec = MapReduceExecutionShell.spec(context.getProperties().get("execution.id"));
        name = new Text(context.getProperties().get("union.output.name"));
    }

    @Override
    public void setBranchName(String branchName) {
        branch = Integer.parseInt(branchName);
    }

    @Override
    public void map(Binary key, Binary value, Emitter<Binary, Binary> emitter) {
        emitter.emit(name, new BinRecord(((UnionExecutionPlan) spec.plan).toOutputRecord(branch, MapReduceExecutionShell.record(value))));
    }

    @Override
    public void release() {
    }
}
