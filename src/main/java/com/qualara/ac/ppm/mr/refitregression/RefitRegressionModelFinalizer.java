/*
 * Combines the serialized RefitRegRedResult records from all reducers into a single result. The
 * first record becomes the accumulated result and each later one is merged into it, so the logged
 * merge count excludes that first record.
 */
package com.qualara.ac.ppm.mr.refitregression;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.ppm.mr.results.PPMFinalizerResult;
import com.qualara.datarecord.Record;

import org.apache.log4j.Logger;

public class RefitRegressionModelFinalizer extends PPMFinalizerResult {
    
    private static final Logger log = Logger.getLogger(RefitRegressionModelFinalizer.class);
    private RefitRegRedResult finalResult = null;

    @Override
    public void mergeResult(Record record) {
        RefitRegRedResult current = ACSerializationUtils.readObject(RefitRegRedResult.class, record);
        if(finalResult == null){
            finalResult = current;
        }else{
            finalResult.merge(current); 
        }
        
        if(finalResult != null){
            log.debug("Number of reducers merged in current reducer = "+finalResult.getNMerged());
        }

    }
    
    @Override
    public ACSerializable getFinalizerResult() {
        log.debug("get RefitRegressionModelFinalizer");
        // Null when mergeResult was never called.
        return finalResult;
    }

}
