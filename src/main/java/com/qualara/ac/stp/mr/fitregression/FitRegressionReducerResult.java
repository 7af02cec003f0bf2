package com.qualara.ac.stp.mr.fitregression;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acstem.base.ProvMeansState;
import com.qualara.ac.stp.mr.results.StpReduceResult;
import com.qualara.datarecord.Record;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Reduce step. It merges the per-mapper cross-products states it receives into one state, which is
 * passed on to the finalizer.
 */
public class FitRegressionReducerResult extends StpReduceResult {
    @Override
    public String copyright() {
        return "Copyright Example Corp. 2011";
    }

    private static final Logger log = Logger.getLogger(FitRegressionReducerResult.class);
    private ProvMeansState reducerResult;

    /**
     * Merge the results from all mappers. Since this is a total result,
     * therefore it actually computes the cross-products matrix of all records
     * by combining the cross-products matrices computed on all mappers.
     *
     * @param mapperResult
     *            Serialized object of the results from all {@code mappers}.
     */
    @Override
    public void mergeResult(Record mapperResult) {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("mergeMapperResults");
        }

        // The first deserialized state is adopted directly, and later ones are merged into it.
        ProvMeansState current = ACSerializationUtils.readObject(ProvMeansState.class, mapperResult);

        // Null until the first mapper record arrives, so getReduceResult returns null when no
        // input was received.
        if (reducerResult == null) {
            reducerResult = current;
        } else {
            reducerResult.merge(current);
        }

        if (log.isDebugEnabled()) {
            if (reducerResult != null) {
                if (log.isEnabledFor(Level.DEBUG)) {
                    log.debug("Number of mappers merged in current reducer = " + reducerResult.getNMerged());
                }
            } else {
                if (log.isEnabledFor(Level.DEBUG)) {
                    log.debug("Number of mappers merged in current reducer = 0");
                }
            }
        }
    }

    /**
     * Returns the combined cross-products matrix of all records.
     *
     */
    @Override
    public ACSerializable getReduceResult() {
        return reducerResult;
    }
}
