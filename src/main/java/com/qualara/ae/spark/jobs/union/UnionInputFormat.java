package com.qualara.ae.spark.jobs.union;

import com.qualara.mapreduce.Binary;
import com.qualara.mapreduce.hadoop.job.input.GeneralizedInputFormat;

import org.apache.hadoop.conf.Configuration;

/**
 * Reads one branch of a union: the locations kept under the execution id and the branch
 * ("input-branch-name").
 */
public class UnionInputFormat extends GeneralizedInputFormat<Binary, Binary> {

    @Override
    protected String getInputKey(Configuration conf) {
        return conf.get("execution.id") + "-" + conf.get("input-branch-name");
    }
}
