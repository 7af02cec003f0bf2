/*
 * Times two stages of a scoring run and reports them as comma-separated lines. The constructor
 * starts the clock. loadModel records the model-parsing time, the model type and the predictor
 * count, then restarts the clock. scoreRecords records the scoring time and prints a header and a
 * value row. Calls must come in that order for the timings to be right. Output always goes to
 * standard output, and also to the debug log when that level is on.
 */
package com.qualara.ac.acpmml.base;

import com.qualara.ac.acbase.mr.ACMRJobsLog;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ScoreLog {
    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }

    /**
     * Logs under ACMRJobsLog's category, so this output follows that logger's configuration.
     */
    private static final Logger log = Logger.getLogger(ACMRJobsLog.class);

    /**
     * Execution time stamper to measure execution time for each stage.
     *
     * Initialized when this log is constructed.
     */
    private long startTime = 0;
    private long parseModelTime = 0;
    private long scoreDataSetTime = 0;

    /**
     * These defaults are printed if scoreRecords runs before loadModel.
     */
    private String modelType = "";
    private int predictors = 0;

    /**
     * Constructor
     *
     * Trigger to immediately start measuring time
     */
    public ScoreLog() {
        startTime = System.currentTimeMillis();
    }
    
    /**
     * Stop measuring time for model parsing
     */
    public void loadModel(String modelType, int predictors) {
        long endTime = System.currentTimeMillis();
        parseModelTime = endTime - startTime;
        // Restarting here keeps model parsing out of the scoring time.
        startTime = System.currentTimeMillis();
        
        this.modelType = modelType;
        this.predictors = predictors;
    }
    
    /**
     * Stop measuring time for scoring whole dataset
     */
    public void scoreRecords(long recordCounts) {
        long endTime = System.currentTimeMillis();
        scoreDataSetTime = endTime - startTime;
        startTime = 0;
        
        dumpLogInfo(recordCounts);
    }

    /**
     * Dump timing information to the debug log (when enabled) and to the console.
     */
    private void dumpLogInfo(long recordCounts) {
        String caption = "";
        long eachRecordTime = 0;
        // Integer division, so 1000 ms over 300 records reports 3. With zero or negative counts
        // the per-record column is dropped, which avoids dividing by zero.
        if (recordCounts > 0) {
            eachRecordTime = scoreDataSetTime / recordCounts;
            caption = "ModelType, Predictors, ParseModel, RecordCounts, ScoreDataSet, EachRecord";
        } else {
            caption = "ModelType, Predictors, ParseModel, RecordCounts, ScoreDataSet";
        }

        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug(caption);
        }

        // Printed whatever the log level is.
        System.out.println(caption);

        String comma = ", ";
        // Keeps the value row's columns matched to the header chosen above.
        if (recordCounts > 0) {
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug(modelType + comma +
                        predictors + comma +
                        parseModelTime + comma +
                        recordCounts + comma +
                        scoreDataSetTime + comma +
                        eachRecordTime);
            }

            System.out.println(modelType + comma +
                    predictors + comma +
                    parseModelTime + comma +
                    recordCounts + comma +
                    scoreDataSetTime + comma +
                    eachRecordTime);
        } else {
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug(modelType + comma +
                        predictors + comma +
                        parseModelTime + comma +
                        recordCounts + comma +
                        scoreDataSetTime);
            }

            System.out.println(modelType + comma +
                    predictors + comma +
                    parseModelTime + comma +
                    recordCounts + comma +
                    scoreDataSetTime);
        }
    }
}
