/*
 * Contract for a backend that executes MapReduceJobs: it checks whether it can run a job, runs it
 * with an execution tracker and a callback to return job statistics, cancels it, and reports
 * system info. It also reads and writes its own state through the format reader and writer
 * interfaces over DataInput and DataOutput.
 */
package com.qualara.mapreduce.job;

import com.qualara.ae.executionshelldef.ExecutionTracker;
import com.qualara.ae.sharedobjectmodel.stats.MapReduceJobStats;
import com.qualara.mapreduce.MapReduceSystemInfo;
import com.qualara.mapreduce.exceptions.JobException;
import com.qualara.utilities.format.FormatReader;
import com.qualara.utilities.format.FormatWriter;
import com.qualara.utilities.functional.Function0Unit;

import java.io.DataInput;
import java.io.DataOutput;

public interface JobRunner extends FormatReader<DataInput>, FormatWriter<DataOutput>
{
    boolean canRun(MapReduceJob job);

    MapReduceJobStats run(MapReduceJob job, final ExecutionTracker tracker, final Function0Unit callback)
            throws JobException;

    void cancel(MapReduceJob job) throws JobException;

    MapReduceSystemInfo getSystemInfo() throws JobException;

    boolean canProduceFinalResults(MapReduceJob job);
}
