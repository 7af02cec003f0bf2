/*
 * Combines the FitModelCheckRedResult objects sent by the reducers into one by merging each later
 * result into the first one received. getFinalizerResult returns that combined result, or null if
 * no reducer result arrived.
 */
package com.qualara.ac.stp.mr.fitmodelcheckgoodness;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.stp.mr.results.StpFinalizerResult;
import com.qualara.datarecord.Record;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Finalizer Result for Fit Model Check Goodness of the Time Series models
 *
 */
public class FitModelCheckGoodnessFinalizerResult extends StpFinalizerResult {
    public String copyright() {
        return "Copyright Example Corp. 2011";
    }

    private final Logger log = Logger.getLogger(FitModelCheckGoodnessReduceResult.class);

    FitModelCheckRedResult redResult = null;

    @Override
    public void mergeResult(Record result) {
        FitModelCheckRedResult curRes = ACSerializationUtils.readObject(FitModelCheckRedResult.class, result);
        if (redResult == null) {
            // The first result becomes the accumulator itself, so every later merge changes that
            // deserialized object in place.
            redResult = curRes;
        } else {
            redResult.merge(curRes);
        }
    }

    @Override
    public ACSerializable getFinalizerResult() {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("get FitModelCheckGoodnessFinalizerResult");
        }

        return redResult;
    }
}
