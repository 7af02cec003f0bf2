package com.qualara.ac.ppm.mr.detectmissing;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.ppm.mr.results.PPMFinalizerResult;
import com.qualara.datarecord.Record;

/**
 *  Description
 *   The class implements the finalizer result for detecting missing algorithm
 *
 *  Major classes contained
 *  DetectingMissingFinalizerResult
 */
public class DetectingMissingFinalizerResult extends PPMFinalizerResult {

    private Locations finalizerResult;

    /**
     *   Merge the reducer's result to store the finalizer's result ,
     *    Locations is the real type of locations
     *   @param  record Record contains the locations
     */
    @Override
    public void mergeResult(Record record) {
        // Each record holds one reducer's Locations.
        Locations reducerResult = ACSerializationUtils.readObject(Locations.class, record);
        // The first reducer's result is kept as the accumulator, and later ones are merged into
        // that same object. If no record ever arrives, getFinalizerResult returns null.
        if (finalizerResult == null)
            finalizerResult = reducerResult;
        else
            finalizerResult.merge(reducerResult);
    }

    @Override
    public ACSerializable getFinalizerResult() {
        return finalizerResult;
    }
}
