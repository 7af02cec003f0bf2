package com.qualara.ae.mapreduce.splitfile;

import com.qualara.ae.security.User;
import com.qualara.ae.sharedobjectmodel.locations.LocInfo;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.mapreduce.job.PlanJob;
import com.qualara.mapreduce.task.Task;

import java.util.Collection;

/**
 * A job that splits the map output into groups by key and hands each group whole to a reducer
 * (no order among the groups).
 */
public class SplitJob extends PlanJob {

    public SplitJob(String name, User user, ExecutionPlan plan, Collection<? extends LocInfo> inputs, String outputPath,
            Class<? extends Task> mapper, Class<? extends Task> reducer, int reducers) {
        super(name, user, plan, inputs, outputPath, mapper, reducer, reducers);
    }
}
