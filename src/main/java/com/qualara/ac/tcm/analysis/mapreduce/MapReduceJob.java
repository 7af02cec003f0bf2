package com.qualara.ac.tcm.analysis.mapreduce;

/**
 * The map-reduce job an analysis director runs next.
 */
public enum MapReduceJob {

    UNKNOWN,
    OUTLIER_DETECTION,
    ROOT_CAUSE_ANALYSIS,
    SCENARIO_ANALYSIS
}
