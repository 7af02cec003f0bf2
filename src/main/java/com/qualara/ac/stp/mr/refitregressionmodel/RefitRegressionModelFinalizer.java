/*
 * Combines reducer outputs of the refit regression model job into one result: each record is read
 * as a RefitRegRedResult, the first becomes the running total and later ones are merged into it,
 * and getFinalizerResult returns that total.
 */
package com.qualara.ac.stp.mr.refitregressionmodel;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.stp.mr.results.StpFinalizerResult;
import com.qualara.datarecord.Record;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class RefitRegressionModelFinalizer extends StpFinalizerResult {
    @Override
    public String copyright() {
        return "Copyright Example Analytics 2011";
    }

    private static final Logger log = Logger.getLogger(RefitRegressionModelFinalizer.class);
    /**
     * Stays null until a record is merged, so getFinalizerResult returns null when no record
     * arrived.
     */
    private RefitRegRedResult finalResult = null;


    @Override
    public void mergeResult(Record record) {
        // read result from reducer
        RefitRegRedResult current = ACSerializationUtils.readObject(RefitRegRedResult.class, record);

        // The first result read becomes the accumulator itself, without a copy; later ones are
        // folded into it through merge.
        if (finalResult == null) {
            finalResult = current;
        } else {
            finalResult.merge(current);
        }
        if (finalResult != null) {
            if (log.isDebugEnabled() && log.isEnabledFor(Level.DEBUG)) {
                log.debug("Number of reducers merged in current reducer = " + finalResult.getNMerged());
            }
        }

    }

    @Override
    public ACSerializable getFinalizerResult() {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("get RefitRegressionModelFinalizer");
        }
        return finalResult;
    }

}
