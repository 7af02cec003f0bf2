package com.qualara.ae.mapreduce.union;

import com.qualara.ae.security.User;
import com.qualara.ae.sharedobjectmodel.locations.LocInfo;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.mapreduce.job.PlanJob;
import com.qualara.mapreduce.task.Task;

import java.util.Collection;

/**
 * The job of a union: each branch (input locations of one branch name, listed in "branches.ids")
 * is mapped on its own by the map task, told its branch, and the outputs put together.
 */
public class UnionJob extends PlanJob {

    public UnionJob(String name, User user, ExecutionPlan plan, Collection<? extends LocInfo> inputs, String outputPath,
            Class<? extends Task> mapper) {
        super(name, user, plan, inputs, outputPath, mapper, null, 0);
    }
}
