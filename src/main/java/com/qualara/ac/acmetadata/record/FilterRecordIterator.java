package com.qualara.ac.acmetadata.record;

import com.qualara.ac.acbase.collections.ACUtils;
import com.qualara.ac.acbase.collections.ArrayUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.math.MissingValue;
import com.qualara.utilities.control.Progressable;

/** {@code FilterRecordIterator} is a decorator to wrap an {@code EncodedRecordIterator} and HAS AN internal {@code RecordFilter} to do filtering.
 */
public class FilterRecordIterator implements Traversable<double[]>, Progressable {

   // ~ Instance fields ========================================================

    // ----------
    /** The encoded iterator. */
    protected EncodedRecordIterator encodedIter;
    
    // ----------
    /** Two record buffers used alternately to read one valid record ahead. */
    protected double[] record;
    
    /** see record. */
    protected double[] nextRecord;
    
    // ----------
    /** String ID value. */
    protected String strIDValue;
    
    /** String ID value on the next record. */
    protected String strNextIDValue;

    /** Whther hasMore valid records to return. */
    protected boolean hasMore = false;

    /** Total number of records. */
    protected long nTotalRecords = 0l;
    
    /** Total number of VALID records. */
    protected long nValidRecords = 0l;   
    
    /** Weighted total number of records. */
    protected long nWeightedTotalRecords = 0l;

    /** Weighted number of VALID records. */
    protected long nWeightedValidRecords = 0l;
    
    /** Is true if using the nextRecord. */
    protected boolean  isUseNextRecord = false;
    
    /** Used for filtering records. */
    protected RecordFilter recordFilter = null;

    // ~ Constructors ===========================================================

    /** Constructor with the original data and variables.
    <br>    @param recordIterator - the original data;
        @param varList         - the variables.
     */
    public FilterRecordIterator(RecordIterator recordIterator, VarList varList) {
        this(new EncodedRecordIterator(recordIterator, varList));
    }
    
    /** Constructor with an {@code EncodedRecordIterator}.
    <br>    @param encodedIteratorrecordIterator - an instance of {@code EncodedRecordIterator}.
     */
    public FilterRecordIterator(EncodedRecordIterator encodedIteratorrecordIterator) {
        // The default filter is given every used column index of the encoded iterator.
        this(encodedIteratorrecordIterator, new ListWiseRecordFilter(
                                    ACUtils.toArray(encodedIteratorrecordIterator.indexesOfUsedVars())));
    }
    
    /** Full constructor.
    <br>    @param encodedIterator - an instance of {@code EncodeRecordIterator},
        @param filter          - and instance of {@code RecordFilter}.
     */
    public FilterRecordIterator(EncodedRecordIterator encodedIterator, RecordFilter filter) {
        this.encodedIter = encodedIterator;
        // These are two buffers of the encoded size, NaN at start, and isUseNextRecord picks which
        // one is current.
        this.record = ArrayUtils.newArray(this.encodedIter.size(), Double.NaN);
        this.nextRecord = ArrayUtils.newArray(this.encodedIter.size(), Double.NaN);
                
        // Order matters. The first valid record is read into the spare buffer, then the switch
        // makes it current, so hasNext() is true exactly when one was found. The counters already
        // include that record.
        this.recordFilter = filter;
        
        // if recs not empty, read next.
        nextRecord();
        // read first
        switchUsedRecord();
    }

    // ~ Methods ----------------------------------------------------------------

    /**
     * Indicates whether the iteration has any more elements.
     * <p>
     * @return {@code true} if current iterator has at least one more element.
     */
    @Override
    public boolean hasNext() {
        return hasMore;
    }
    
    /**
     * Returns the next filtered and encoded record by the rules.
     * <p>
     * @return the next filtered and encoded record in the iteration.
     */
    @Override
    public double[] next() {
        nextRecord(); // read ahead the following valid record
        // return the previously read valid record
        double[] result = getUsedRecord();
        // make the read-ahead record the current one
        switchUsedRecord();
        // The returned array is the spare buffer for the following next(), so it is overwritten
        // then.
        return result;
    }

    /**
     * Returns a progress indication.
     *
     * @return a progress indication
     */
    @Override
    public float getProgress() {
        return encodedIter.getProgress();        
    }

     /**
     * Getter of the recordID value.
     * <p>
     * @return the recordID value
     */
    public String getRecordIDValue() {
        // Each ID is stored beside the buffer it was read with, so this returns the ID of the
        // record last returned by next(), which now sits in the spare buffer.
        return isUseNextRecord ? strIDValue : strNextIDValue;
    }
    
    /**
     * Returns the total number of records.
     *
     * @return the value of nTotalRecords
     */
    public long getNTotalRecords() {
        return nTotalRecords;
    }
    
    /**
     * Getter of number of valid records when processing data.
     * <p>
     * @return valid records when processing data.
     */
    public long getNValidRecords() {
        return nValidRecords;
    }    

    /**
     * Returns the weighted total number of records.
     *
     * @return the value of nWeightedTotalRecords
     */
    public long getNWeightedTotalRecords() {
        return nWeightedTotalRecords;
    }
    
    /**
     * Getter of weighted number of valid records when
     * processing data.
     * <p>
     * @return weighted valid records when processing data.
     */
    public long getNWeightedValidRecords() {
        return nWeightedValidRecords;
    } 

    // ~ Protected methods ===============================================================

    /** Get the next VALID record (which is used as input for processing). */
    protected boolean nextRecord() {
        // buffer to read the next encoded record into
        double[] nextUsedRecord = getNextUsedRecord();
        double freqWeight;

        // If no record is accepted, hasMore stays false and the spare buffer holds the last
        // rejected record.
        hasMore = false;

        freqWeight = MissingValue.getMissing();
        
        while (encodedIter.hasNext()) {

            // read a record into nextUsedRecord
            encodedIter.nextRecord(nextUsedRecord);

            // This writes the ID slot paired with the buffer being filled. When nextRecord is
            // current, the fill goes to record and strIDValue.
            if (isUseNextRecord) {
                strIDValue = encodedIter.getRecordIDValue();
            } else {
                strNextIDValue = encodedIter.getRecordIDValue();
            }

            // Rejected records are counted too. Because of the read-ahead, the counts run one
            // valid record ahead of what next() has returned.
            nTotalRecords++;

            // inner record count
            if (this.encodedIter.getFreWeightIndex() == -1) {
                freqWeight = 1.0d;
            } else {
                freqWeight = nextUsedRecord[this.encodedIter.getFreWeightIndex()];
                if (MissingValue.isMissing(freqWeight)) {
                    // A missing frequency weight counts as 1.
                    freqWeight = 1;
                }
            }

            // long += double casts the sum back to long, so a weight of 2.7 adds 2.
            nWeightedTotalRecords += freqWeight;
            
            // apply filters on the data record being read
            if (recordFilter.accept(nextUsedRecord)) {
                hasMore = true;
                nValidRecords++;
                
                // inner record count
                nWeightedValidRecords += freqWeight;
                // Stop at the first accepted record; later records stay unread until the next
                // call.
                break;
            }

        }

        return hasMore;
    }
    
    /** Get the current USED RECORD. */
    private double[] getUsedRecord() {
        return isUseNextRecord ? nextRecord : record;
    }
    
    /** Get the next USED RECORD. */
    private double[] getNextUsedRecord() {
        return isUseNextRecord ? record : nextRecord;
    }
    
    /** Switch used record. */
    private void switchUsedRecord() {
        isUseNextRecord = !isUseNextRecord;
    }

}
