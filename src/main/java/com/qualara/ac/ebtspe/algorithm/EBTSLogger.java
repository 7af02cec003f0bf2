/*
 * Writes a one-line debug summary of a finished pattern exploration.
 */
package com.qualara.ac.ebtspe.algorithm;

import com.qualara.ac.ebtspe.base.JobShareData;

import org.apache.log4j.Logger;

/**
 * Logs what pattern exploration found.
 */
public class EBTSLogger {
    private static final Logger log = Logger.getLogger(EBTSLogger.class);

    public static void logFinalResult(JobShareData jobShareData, PatternMining patternMining) {
        // The summary is built only when debug logging is on and a mining result exists.
        if (log.isDebugEnabled() && patternMining != null) {
            PatternForest forest = patternMining.getPatternForest();
            log.debug("--MRJOBINFO-- time interval states: "
                    + patternMining.getNumberOfTimeInterval()
                    + ", pattern levels: " + forest.getLevel() + ", patterns: " + forest.size()
                    + ", inactive entities: " + patternMining.getInactiveEntityID().size());
        }
    }
}
