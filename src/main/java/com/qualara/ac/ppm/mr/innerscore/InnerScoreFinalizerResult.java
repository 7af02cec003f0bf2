/*
 * Combines the InnerScoreMRresult objects written by the reduce tasks into one result: each
 * incoming record is deserialized and merged into the first one received, and getFinalizerResult
 * returns that object.
 */
package com.qualara.ac.ppm.mr.innerscore;

import com.qualara.ac.stp.mr.innerscore.InnerScoreMRresult;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.ppm.mr.results.PPMFinalizerResult;
import com.qualara.datarecord.Record;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class InnerScoreFinalizerResult extends PPMFinalizerResult {
    
    
    private static final Logger log = Logger.getLogger(InnerScoreReduceResult.class);
    
    InnerScoreMRresult result = null;
    
    @Override
    public void mergeResult(Record record) {
        
        InnerScoreMRresult curRes = ACSerializationUtils.readObject(InnerScoreMRresult.class, record);
        
        // The first result read becomes the accumulator itself, so later results are merged into
        // that object; if no record ever arrives, getFinalizerResult returns null.
        if (result == null) {
            result = curRes;
        } else {
            result.merge(curRes);
        }
    }
    
    @Override
    public ACSerializable getFinalizerResult() {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("get InnerScoreFinalizerResult");
        }
        
        return result;
    }
}
