package com.qualara.ac.stp.mr.fitregression;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acstem.base.ProvMeansState;
import com.qualara.ac.stp.mr.results.StpFinalizerResult;
import com.qualara.datarecord.Record;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Finalizer step. It folds the serialized cross-products state from each reducer into one state,
 * which becomes the job's final result.
 */
public class FitRegressionFinalizerResult extends StpFinalizerResult {
    @Override
    public String copyright() {
        return "Copyright Example Corp. 2011";
    }

    private static final Logger log = Logger.getLogger(FitRegressionFinalizerResult.class);
    private ProvMeansState finalizerResult;

    /**
     * Merge the results from all reducers. Since this is a total result,
     * therefore it actually computes the cross-products matrix of all records
     * by combining the cross-products matrices computed on all reducers.
     *
     * @param reducerResult
     *            Serialized object of the results from all {@code reducers}.
     */
    @Override
    public void mergeResult(Record reducerResult) {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("mergeReducerResults");
        }

        // Each record deserializes to a fresh ProvMeansState, so the first one can be kept as it
        // is rather than merged into an empty state.
        ProvMeansState current = ACSerializationUtils.readObject(ProvMeansState.class, reducerResult);

        // Stays null until the first reducer record arrives, so getFinalizerResult returns null if
        // nothing was merged.
        if (finalizerResult == null) {
            finalizerResult = current;
        } else {
            finalizerResult.merge(current);
        }

        if (finalizerResult != null && log.isDebugEnabled()) {
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("Number of reducers merged in current reducer = " + finalizerResult.getNMerged());
            }
        }
    }

    /**
     * Returns the combined cross-products matrix of all records.
     *
     */
    @Override
    public ACSerializable getFinalizerResult() {
        return finalizerResult;
    }
}
