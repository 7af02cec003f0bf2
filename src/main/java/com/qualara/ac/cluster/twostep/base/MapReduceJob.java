package com.qualara.ac.cluster.twostep.base;

import com.qualara.ac.cluster.twostep.settings.ParamTags;

/**
 * The map-reduce jobs of two-step clustering. The name of a job travels in the "jobName"
 * parameter (see ParamTags), so toString and fromString turn one into the other.
 */
public enum MapReduceJob {
    UNKNOWN(ParamTags.ENUM_UNKNOWN),
    FEATURE_SELECTION(ParamTags.ENUM_FEATURE_SELECTION),
    DISTRIBUTION_CLUSTERING(ParamTags.ENUM_DISTRIBUTED_CLUSTERING);

    private final String jobName;

    private MapReduceJob(String jobName) {
        this.jobName = jobName;
    }

    @Override
    public String toString() {
        return jobName;
    }

    /**
     * The job of the given name; UNKNOWN for null or an unknown name.
     */
    public static MapReduceJob fromString(String jobName) {
        for (MapReduceJob job : values()) {
            if (job.jobName.equals(jobName)) {
                return job;
            }
        }
        return UNKNOWN;
    }
}
