package com.qualara.ae.sharedobjectmodel.stats;

import com.qualara.ae.sharedobjectmodel.locations.LocInfo;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.utilities.functional.Function1Unit;

import java.util.Collection;
import java.util.Map;

/**
 * What a finished map-reduce job reports: when it ran, where, its tasks, its counters and its
 * output.
 */
public interface MapReduceJobStats {

    long getStartTime();

    long getEndTime();

    String getJobName();

    String getEnvironmentName();

    Iterable<MapReduceTaskStats> getMapStats();

    Iterable<MapReduceTaskStats> getReduceStats();

    /**
     * Counters by group/name.
     */
    Map<String, Long> getCounters();

    /**
     * Called with the locations the job's output was written to, to keep the output for later
     * jobs; null when the output is not kept.
     */
    Function1Unit<Collection<? extends LocInfo>> getJobResultsCallback();

    /**
     * The job's output records (values of its output pairs).
     */
    RecordChannel resultAsRecordChannel();
}
