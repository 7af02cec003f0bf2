package com.qualara.ae.mapreduce.sort;

import com.qualara.ae.executionshelldef.MapReduceExecutionShell;
import com.qualara.ae.executionshelldef.StreamMapTask;
import com.qualara.ae.executionshelldef.StreamReduceTask;
import com.qualara.ae.sharedobjectmodel.locations.LocInfo;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.SortExecutionPlan;
import com.qualara.analyticframework.directorrunner.state.DirectorWork;
import com.qualara.mapreduce.job.PlanJob;

import java.io.File;
import java.util.List;

/**
 * Runs sort plans as sort jobs: the map output is sorted on the plan's sorting fields over
 * ranges of them (a group within one range), and the reduce stream reads each range in order.
 */
public class SortDirectorExecShell extends MapReduceExecutionShell {

    @Override
    public boolean canExecute(ExecutionPlan plan) {
        return plan instanceof SortExecutionPlan;
    }

    @Override
    protected List<LocInfo> writeInputs(DirectorWork work, JobSpec spec) {
        spec.mapStream = ((SortExecutionPlan) spec.plan).getMapStream();
        spec.reduceStream = ((SortExecutionPlan) spec.plan).getReduceStream();
        return super.writeInputs(work, spec);
    }

    @Override
    protected PlanJob makeJob(String id, JobSpec spec, List<LocInfo> inputs) {
        PlanJob job = new PlanJob(id, user(), spec.plan, inputs, new File(spec.dir, "output").getAbsolutePath(),
                StreamMapTask.class, StreamReduceTask.class, reducers(spec.plan));
        putSortSpec(job, spec.plan);
        return job;
    }
}
