package com.qualara.ac.aggregate.mapper;

import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.RecordUtils;

import java.util.Arrays;
import java.util.List;

/**
 * AggregateKey stores the key tokens of aggregation function and has
 * klass implements Record interface in order to ease the field retrieval
 * operation.
 */
public class AggregateKey implements Record {

    DataVal indexes[] = null;
    String generatedKey = null; // lazy initialization

    /**
     * Contructor takes a reference to the original record
     * and extracts as many values as indexes.length has.
     * 
     * @param origRec
     * @param indexes The number of indexes is used as boundary for the
     * creating a new Record for the key tokens.
     */
    public AggregateKey(Record origRec, int indexes[]) {
        // With a null record or index array, indexes stays null. getNumFields then returns 0 and
        // getField throws NullPointerException.
        if (indexes == null || origRec == null) {
            return;
        }
        this.indexes = new DataVal[indexes.length];

        // extract the values from the original record based on the indexes
        for (int i = 0; i < indexes.length; i++) {
            // Holds the DataVal references taken from the record, in index order, so key position
            // i corresponds to indexes[i].
            this.indexes[i] = origRec.getField(indexes[i]);
        }
    }

    public AggregateKey(List<DataVal> keysList) {
        // copy the key values from the list
        indexes = new DataVal[keysList.size()];
        for (int i = 0; i < keysList.size(); i++) {
            indexes[i] = keysList.get(i);
        }
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hash and equality are element-wise over the DataVal array, so they rely on DataVal's own
        // equals and hashCode. Two keys with null arrays are equal.
        result = prime * result + Arrays.hashCode(indexes);
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        AggregateKey other = (AggregateKey) obj;
        if (!Arrays.equals(indexes, other.indexes)) {
            return false;
        }
        return true;
    }

    /**
     * Returns the key formed by the tokens.
     * @return the generatedKey representing the key.
     */
    public String getKey() {
        if (generatedKey == null) {
            // Computed once and cached. This stays valid because indexes is not reassigned in this
            // class after construction.
            generatedKey = RecordUtils.fastEncodeRecordKey(this);
        }
        return generatedKey;
    }

    /* (non-Javadoc)
     * @see com.qualara.datarecord.Record#getField(int)
     */
    @Override
    public DataVal getField(int pos) {
        return indexes[pos];
    }

    /* (non-Javadoc)
     * @see com.qualara.datarecord.Record#getNumFields()
     */
    @Override
    public int getNumFields() {
        return indexes == null ? 0 : indexes.length;
    }
}
