/*
 * Holds the record being scored and the synchronisation objects that scoring threads share with
 * their caller. updateInputRecord stores the encoded and raw record with their flags and sets
 * startScoring, and threads read them back through the getters. setLock has to run before any
 * thread calls getLock, getCondLock or getCyclicBarrier, because until then those fields are null.
 */
package com.qualara.ac.acpmml.model.miningmodel;

import com.qualara.ac.acpmml.record.EncodedRecord;
import com.qualara.datarecord.Record;

import java.io.Serializable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

public class BaseModelResourceManager implements Serializable {
    private EncodedRecord encodedRecord;
    private Record inputRecord;
    protected Lock lock;
    private Condition condition;
    /**
     * Because this field is transient, a deserialized instance has no barrier until
     * setCyclicBarrier or setLock supplies one.
     */
    private transient CyclicBarrier cyclicBarrier;
    private boolean startScoring = false;
    private boolean isEncoded = false;
    public boolean isHasMissingValues = false;

    public void updateInputRecord(EncodedRecord encodedRecord, Record inputRecord, boolean isEncoded,
            boolean isHasMissingValues) {
        this.encodedRecord = encodedRecord;
        this.inputRecord = inputRecord;
        this.startScoring = true;
        this.isEncoded = isEncoded;
        this.isHasMissingValues = isHasMissingValues;
    }

    public EncodedRecord getEncodedRecord() {
        return encodedRecord;
    }

    public Record getInputRecord() {
        return inputRecord;
    }

    public boolean isStartScoring() {
        return startScoring;
    }

    public void setStartScoring(boolean startScoring) {
        this.startScoring = startScoring;
    }

    public boolean isEncoded() {
        return isEncoded;
    }

    public void setLock(Lock lock, Condition haveInputData, CyclicBarrier cyclicBarrier) {
        this.lock = lock;
        this.condition = haveInputData;
        this.cyclicBarrier = cyclicBarrier;
    }

    public Lock getLock() {
        return lock;
    }

    public Condition getCondLock() {
        return this.condition;
    }

    public CyclicBarrier getCyclicBarrier() {
        return cyclicBarrier;
    }

    public void setCyclicBarrier(CyclicBarrier cyclicBarrier) {
        this.cyclicBarrier = cyclicBarrier;
    }
}
