package com.qualara.ac.paramregresmodel.goodness;

import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.analyticframework.api.pull.RecordIterator;

/**
 * Merges the survival job's results of the reducers and computes the Kaplan-Meier survival of
 * the Cox-Snell residuals from their counts.
 */
public class MEFinalizer {

    private MESurResult merged = null;

    public void mergeReducerResults(RecordIterator iterator) {
        while (iterator != null && iterator.hasNext()) {
            MESurResult result = ACSerializationUtils.readObject(MESurResult.class, iterator.next());
            if (merged == null) {
                merged = result;
            } else {
                merged.merge(result);
            }
        }
    }

    public MESurResult getFinalizerResult() {
        if (merged == null) {
            merged = new MESurResult();
        }
        merged.computeSurvivalDistribution();
        return merged;
    }
}
