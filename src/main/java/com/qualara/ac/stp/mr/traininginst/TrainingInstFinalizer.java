/*
 * Combines per-reducer TrainingInstRedResult records into one. Each mergeResult call deserializes
 * a record and folds it into the first one received, and getFinalizerResult hands back that
 * accumulated object, so all merges come first.
 */
package com.qualara.ac.stp.mr.traininginst;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.stp.mr.results.StpFinalizerResult;
import com.qualara.datarecord.Record;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class TrainingInstFinalizer extends StpFinalizerResult{
    @Override
    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }
    private static final Logger log = Logger.getLogger(TrainingInstFinalizer.class);

    /**
     * Stays null until the first record arrives, so getFinalizerResult returns null if nothing was
     * merged.
     */
    private TrainingInstRedResult finalResult = null;
    /* (non-Javadoc)
     * @see com.qualara.ac.stp.mr.results.StpFinalizerResult#mergeResult(com.qualara.datarecord.Record)
     */
    @Override
    public void mergeResult(Record record) {
        TrainingInstRedResult  current = ACSerializationUtils.readObject(TrainingInstRedResult.class, record);
        
        if (finalResult == null) {
            // The first record becomes the accumulator itself and only later ones go through
            // merge, so getNMerged reports one less than the records seen, for example 2 after
            // three records.
            finalResult = current;
        } else {
            finalResult.merge(current);
        }
        
        if (finalResult != null && log.isDebugEnabled()) {
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("Number of reducers merged in current reducer = " + finalResult.getNMerged());
            }
        }
    }

    /* (non-Javadoc)
     * @see com.qualara.ac.stp.mr.results.StpFinalizerResult#getFinalizerResult()
     */
    @Override
    public ACSerializable getFinalizerResult() {
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("get TrainingInstFinalizer");
        }
        return finalResult;
    }

}
