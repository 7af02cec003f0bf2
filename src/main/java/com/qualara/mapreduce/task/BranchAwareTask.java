package com.qualara.mapreduce.task;

/**
 * A task whose work depends on the input branch its records come from.
 */
public interface BranchAwareTask extends Task {

    void setBranchName(String branch);
}
