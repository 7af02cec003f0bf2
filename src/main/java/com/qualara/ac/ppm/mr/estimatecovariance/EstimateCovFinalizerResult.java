/*
 * Combines the reduced S and T results that arrive as records into one EstimateCovRedResult. The
 * first result is kept as received, and each later one is merged into it, which sums both matrices
 * and ANDs the perfect-fit flag. getFinalizerResult returns that object, or null if no record
 * arrived.
 */
package com.qualara.ac.ppm.mr.estimatecovariance;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.ppm.mr.results.PPMFinalizerResult;
import com.qualara.datarecord.Record;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Finalizer Result for Fit Model Check Goodness of the Time Series models
 *
 */
public class EstimateCovFinalizerResult extends PPMFinalizerResult {

    private final Logger log = Logger.getLogger(EstimateCovReduceResult.class);

    EstimateCovRedResult redResult = null;

    @Override
    public void mergeResult(Record result) {
        EstimateCovRedResult curRes = ACSerializationUtils.readObject(EstimateCovRedResult.class, result);
        if (redResult == null) {
            redResult = curRes;
        } else {
            redResult.merge(curRes);
        }
    }

    @Override
    public ACSerializable getFinalizerResult() {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("get EstimateCovFinalizerResult");
        }

        return redResult;
    }
}
