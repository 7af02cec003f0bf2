/*
 * Accepts task-parallel plans that have a reduce stream and runs each as a SplitJob; writeInputs
 * copies the plan's map and reduce streams onto the JobSpec, then leaves input writing to
 * BinningExecutionShell.writeInstructions, and makeJob builds the job over a list of input
 * locations.
 */
package com.qualara.ae.mapreduce.splitfile;

import com.qualara.ae.binningexecutionshell.BinningExecutionShell;
import com.qualara.ae.executionshelldef.MapReduceExecutionShell;
import com.qualara.ae.executionshelldef.StreamMapTask;
import com.qualara.ae.executionshelldef.StreamReduceTask;
import com.qualara.ae.sharedobjectmodel.locations.LocInfo;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.TaskParallelPlan;
import com.qualara.analyticframework.directorrunner.state.DirectorWork;
import com.qualara.mapreduce.job.PlanJob;

import java.io.File;
import java.util.List;

/**
 * Runs task-parallel plans with a reduce stream as split jobs: one map task per instruction, the
 * map output split into groups (by key) that the reducers read whole.
 */
public class SplitterJob extends MapReduceExecutionShell {

    @Override
    public boolean canExecute(ExecutionPlan plan) {
        // A task-parallel plan whose reduce stream is null is refused; the instanceof test
        // short-circuits before the cast.
        return plan instanceof TaskParallelPlan && ((TaskParallelPlan) plan).getReduceStream() != null;
    }

    @Override
    protected List<LocInfo> writeInputs(DirectorWork work, JobSpec spec) {
        // The cast throws ClassCastException for a plan that is not task-parallel.
        spec.mapStream = ((TaskParallelPlan) spec.plan).getMapStream();
        spec.reduceStream = ((TaskParallelPlan) spec.plan).getReduceStream();
        return BinningExecutionShell.writeInstructions(work, spec);
    }

    @Override
    protected PlanJob makeJob(String id, JobSpec spec, List<LocInfo> inputs) {
        // Output goes to the absolute path of "output" under spec.dir.
        PlanJob job = new SplitJob(id, user(), spec.plan, inputs, new File(spec.dir, "output").getAbsolutePath(),
                StreamMapTask.class, StreamReduceTask.class, reducers(spec.plan));
        putSortSpec(job, spec.plan);
        return job;
    }
}
