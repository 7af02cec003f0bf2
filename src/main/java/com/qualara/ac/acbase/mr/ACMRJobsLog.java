package com.qualara.ac.acbase.mr;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This class logs the total times of controller and MRs in analytics jobs 
 * 
 */
public class ACMRJobsLog
{

    private static final Logger log = Logger.getLogger(ACMRJobsLog.class);

    /**
     * Start time of current job
     */
    private long startTime = 0L;

    /**
     * List to save the mr job names
     */
    private List<String> jobNames = new ArrayList<String>();

    /**
     * List of the times used in MR tasks
     */
    private List<Long> timesOfMR = new ArrayList<Long>();

    /**
     * List of the times used in controller
     */
    private List<Long> timesOfController = new ArrayList<Long>();

    /**
     * List of the times used in whole job
     */
    private List<Long> timesOfJob = new ArrayList<Long>();

    /**
     * List of the percentages spent in MR tasks over the job
     */
    private List<Double> percentOfMR = new ArrayList<Double>();

    /**
     * List of the percentages spent in controller over the job
     */
    private List<Double> percentOfController = new ArrayList<Double>();

    /**
     * Start a MapReduce job.
     *
     * @param jobName
     *            MapReduce job name.
     */
    public void startMRJob(String jobName)
    {
        // Calls for each job must run in order: startMRJob, endOfMRComputation, endOfContoller.
        startTime = System.currentTimeMillis();
        jobNames.add(jobName);
    }

    /**
     * Reach the end of computation of a MapReduce job.
     */
    public void endOfMRComputation()
    {
        long endTime = System.currentTimeMillis();
        timesOfMR.add(Long.valueOf(endTime - startTime));

        // The clock restarts here, so the controller phase is timed from the end of the MR
        // computation.
        startTime = System.currentTimeMillis();
    }

    /**
     * Reach the end of controller for a MapReduce job.
     */
    public void endOfContoller()
    {
        long endTime = System.currentTimeMillis();
        long ctlTime = endTime - startTime;
        timesOfController.add(ctlTime);

        // Must follow endOfMRComputation; with no MR time recorded, the lookup at index -1 throws.
        long totalTime = timesOfMR.get(timesOfMR.size() - 1) + ctlTime;
        timesOfJob.add(totalTime);

        // For example, MR 300 ms and controller 100 ms give a total of 400, so the controller
        // share is 25.0 and the MR share 75.0; a total of 0 gives NaN.
        double ctlPercent = ctlTime * 100.0 / totalTime;
        percentOfMR.add(100.0 - ctlPercent);
        percentOfController.add(ctlPercent);

        startTime = 0;
    }

    /**
     * Dump log information about MapReduce jobs.
     */
    public void dumpLogInfo()
    {
        // Nothing is logged unless every started job has finished both phases; one unfinished job
        // suppresses the whole dump.
        if (jobNames.isEmpty() || jobNames.size() != timesOfMR.size() || timesOfMR.size() != timesOfController.size())
        {
            return;
        }

        // "jobName1, allTimesOfMR1,percentOfMR1, timesOfController1, percentOfController1, timesOfJob1,percentOfJob1"
        // "jobName2, allTimesOfMR2,percentOfMR2, timesOfController2, percentOfController2, timesOfJob2,percentOfJob2"
        // "jobName3, allTimesOfMR3,percentOfMR3, timesOfController3, percentOfController3, timesOfJob3,percentOfJob3"
        String caption = "JobName, MR_Times, %, Controller_Times, %, Total_Times, %";
        log.debug(caption);

        // The sum of all job totals is the base for the last column.
        long allJobsTimes = 0;
        for (Long jobTime: timesOfJob)
        {
            allJobsTimes += jobTime;
        }

        String comma = ", ";
        int jobCount = jobNames.size();
        for (int i = 0; i < jobCount; i++)
        {
            StringBuilder group = new StringBuilder();

            group.append(jobNames.get(i));
            group.append(comma);

            group.append(timesOfMR.get(i));
            group.append(comma);

            group.append(percentOfMR.get(i));
            group.append(comma);

            group.append(timesOfController.get(i));
            group.append(comma);

            group.append(percentOfController.get(i));
            group.append(comma);

            group.append(timesOfJob.get(i));
            group.append(comma);

            // For example, jobs of 400 ms and 600 ms show 40.0 and 60.0; if every total is 0 the
            // share is NaN.
            group.append(timesOfJob.get(i) * 100.0 / allJobsTimes);

            log.debug(group.toString());
        }
    }
    
}
