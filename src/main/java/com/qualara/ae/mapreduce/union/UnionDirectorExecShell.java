package com.qualara.ae.mapreduce.union;

import com.qualara.ae.executionshelldef.MapReduceExecutionShell;
import com.qualara.ae.executionshelldef.UnionMapTask;
import com.qualara.ae.sharedobjectmodel.locations.LocInfo;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.UnionExecutionPlan;
import com.qualara.analyticframework.directorrunner.state.DirectorWork;
import com.qualara.datamodel.DataModel;
import com.qualara.mapreduce.job.PlanJob;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs union plans as union jobs: each input of the work is a branch ("0", "1" ... in input
 * order), mapped on its own into the output the plan describes, and the branches put one after
 * another.
 */
public class UnionDirectorExecShell extends MapReduceExecutionShell {

    /** The name of a union's output, as in process. */
    static final String OUTPUT = "union";

    @Override
    public boolean canExecute(ExecutionPlan plan) {
        return plan instanceof UnionExecutionPlan;
    }

    @Override
    protected List<LocInfo> writeInputs(DirectorWork work, JobSpec spec) {
        List<LocInfo> inputs = new ArrayList<LocInfo>();
        List<DataModel> models = new ArrayList<DataModel>();
        List<RecordChannel> channels = work.getInputDataChannels();
        for (int i = 0; i < channels.size(); i++) {
            inputs.add(writeInput(spec, String.valueOf(i), channels.get(i)));
            models.add(channels.get(i).getDataModel());
        }
        // the output model comes first, before any record is made
        DataModel out = ((UnionExecutionPlan) spec.plan).getOutputDataModel(models);
        writeModel(spec.modelFile("models", OUTPUT), out);
        return inputs;
    }

    @Override
    protected PlanJob makeJob(String id, JobSpec spec, List<LocInfo> inputs) {
        StringBuilder branches = new StringBuilder();
        for (LocInfo l : inputs)
            branches.append(branches.length() == 0 ? "" : ",").append(l.getBranch());
        PlanJob job = new UnionJob(id, user(), spec.plan, inputs, new File(spec.dir, "output").getAbsolutePath(), UnionMapTask.class);
        job.getProperties().put("branches.ids", branches.toString());
        job.getProperties().put("union.output.name", OUTPUT);
        return job;
    }
}
