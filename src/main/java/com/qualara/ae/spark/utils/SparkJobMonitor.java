/*
 * Receives Spark listener events from its caller. onJobStart records the highest stage id seen,
 * onTaskStart records each task's stage and launch time, and onTaskEnd adds the finish time and
 * success flag and reports progress. A task counts as a reduce task when its stage equals that
 * highest stage, so the map/reduce split depends on job starts having been seen.
 */
package com.qualara.ae.spark.utils;

import com.qualara.ae.executionshelldef.ExecutionTracker;
import com.qualara.ae.sharedobjectmodel.stats.MapReduceTaskStats;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.apache.spark.scheduler.SparkListenerJobStart;
import org.apache.spark.scheduler.SparkListenerTaskEnd;
import org.apache.spark.scheduler.SparkListenerTaskStart;
import org.apache.spark.scheduler.TaskInfo;

/**
 * Follows the Spark tasks of one execution: reports progress (finished tasks of those expected:
 * the map tasks and the reducers) to the execution's tracker, logs each Spark job, and keeps task
 * statistics (the tasks of a job's last stage count as reduce tasks, the others as map tasks).
 */
public class SparkJobMonitor {

    private static final Logger log = Logger.getLogger(SparkJobMonitor.class);

    private final ExecutionTracker tracker;
    private final int expected;
    /**
     * Filled by onTaskStart and completed by onTaskEnd. A task end with no recorded start still
     * counts toward progress but adds no statistics.
     */
    private final Map<Long, TaskStats> tasks = new ConcurrentHashMap<Long, TaskStats>();
    /**
     * Stays -1 until a job start arrives, so until then every recorded task counts as a map task.
     */
    private volatile int lastStage = -1;
    private volatile int done;

    public SparkJobMonitor(ExecutionTracker tracker, int numberOfTasks, int numberOfReducers) {
        this.tracker = tracker;
        // Never below 1, so even zero tasks and zero reducers give a positive total. For example,
        // 4 tasks and 2 reducers give 6 expected.
        this.expected = Math.max(1, numberOfTasks + numberOfReducers);
    }

    public void onJobStart(SparkListenerJobStart jobStart) {
        scala.collection.Iterator<Object> stages = jobStart.stageIds().iterator();
        // The maximum is kept across every job start, so after several jobs only tasks of the
        // highest stage id seen so far count as reduce tasks.
        while (stages.hasNext())
            lastStage = Math.max(lastStage, (Integer) stages.next());
        log.info("Spark job " + jobStart.jobId() + " started with stages " + jobStart.stageIds().mkString(","));
    }

    public void onTaskStart(SparkListenerTaskStart taskStart) {
        TaskInfo info = taskStart.taskInfo();
        tasks.put(info.taskId(), new TaskStats(String.valueOf(info.taskId()), taskStart.stageId(), info.launchTime()));
    }

    public void onTaskEnd(SparkListenerTaskEnd taskEnd) {
        TaskInfo info = taskEnd.taskInfo();
        TaskStats stats = tasks.get(info.taskId());
        if (stats != null) {
            stats.end = info.finishTime();
            stats.successful = info.successful();
        }
        // Every task end counts, failed ones included, so done can pass expected. The report is
        // capped: a seventh end with 6 expected still reports 6 of 6.
        done++;
        if (tracker != null)
            tracker.progress(Math.min(done, expected), expected);
    }

    public void onJobEnd() {
        // Reports the execution as complete no matter how many task ends arrived.
        if (tracker != null)
            tracker.progress(expected, expected);
    }

    public Iterable<MapReduceTaskStats> getMapStats() {
        return stats(false);
    }

    public Iterable<MapReduceTaskStats> getReduceStats() {
        return stats(true);
    }

    private List<MapReduceTaskStats> stats(boolean last) {
        List<MapReduceTaskStats> result = new ArrayList<MapReduceTaskStats>();
        // Reads the live map, so statistics taken during a job hold only the tasks seen so far.
        // Unfinished tasks report an end time of 0 and unsuccessful.
        for (TaskStats t : tasks.values())
            if ((t.stage == lastStage) == last)
                result.add(t);
        return result;
    }

    /**
     * end and successful are volatile because onTaskEnd sets them after the object is already
     * reachable through the shared map.
     */
    private static class TaskStats implements MapReduceTaskStats {
        final String id;
        final int stage;
        final long start;
        volatile long end;
        volatile boolean successful;

        TaskStats(String id, int stage, long start) {
            this.id = id;
            this.stage = stage;
            this.start = start;
        }

        public String getTaskId() {
            return id;
        }

        public long getStartTime() {
            return start;
        }

        public long getEndTime() {
            return end;
        }

        public boolean isSuccessful() {
            return successful;
        }
    }
}
