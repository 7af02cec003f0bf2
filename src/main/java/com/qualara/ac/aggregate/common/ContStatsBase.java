package com.qualara.ac.aggregate.common;

import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.ListVal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Common base for statistics to be computed for continuous variables
 */
public abstract class ContStatsBase implements ContStats {

    // maximum length of kept lists
    private final Long maxListSize;

    // values for the two types of list-based statistics
    private List<DataVal> poolValues = new ArrayList<>();
    /**
     * A null list means it was dropped, either for exceeding maxListSize or by being restored as
     * null. emptyListValues leaves it null, so a dropped list stays dropped.
     */
    private List<DataVal> mergeValues = new ArrayList<>();

    /**
     * Creates an empty object
     *
     * @param maxListSize upper limit on the length of retained value
     * lists
     */
    public ContStatsBase(Long maxListSize) {
        this.maxListSize = maxListSize;
    	
    }

    /**
     * Provides list length limit
     *
     * @return the upper limit on list length
     */
    public Long getMaxListSize() {
        return maxListSize;
    }

    /**
     * Removes accumulated values in LIST statistics
     *
     */
    protected void emptyListValues() {
        if (poolValues != null)
            poolValues.clear();

        if (mergeValues != null)
            mergeValues.clear();
    }
    
    /**
     * Restores a list of values from a Record
     * @param listVal field of type LIST, from which data is extracted
     */
    protected void restoreMergeValues(ListVal listVal) {
        // Appends to the current list rather than replacing it; ContStatsDouble.restore calls
        // empty() first.
        if (listVal.isNull()) {
            mergeValues = null;
        }
        else {
            if (this.mergeValues == null)
                this.mergeValues = new ArrayList<>();
            Iterator<DataVal> listValIterator = listVal.iterator();
            while(listValIterator.hasNext()) {
                DataVal next = listValIterator.next();
                this.mergeValues.add(next);
            }           
        }
    }
    
    /**
     * Restores a pool of values from a Record
     * @param listVal field of type LIST, from which data is extracted
     */    
    protected void restorePoolValues(ListVal listVal) {
        if (listVal.isNull()) {
            poolValues = null;
        }
        else {
            if (this.poolValues == null)
                this.poolValues = new ArrayList<>();
            Iterator<DataVal> listValIterator = listVal.iterator();
            while(listValIterator.hasNext()) {
                DataVal next = listValIterator.next();
                this.poolValues.add(next);
            }           
        }        
    }
       
    /**
     * Adds a list of values to the merge values
     *
     * @param x possibly LIST value to be added
     * @param freqWeight frequency weight
     */
    protected void updateMergeValues(DataVal x, double freqWeight) {
        // if unbounded, do nothing
        if (mergeValues == null)
            return;
        
        ListVal listVal = (ListVal)x;
        Iterator<DataVal> listValIterator = listVal.iterator();

        // append valid ListVal values, subject to length constraint
        while(listValIterator.hasNext()) {
            DataVal next = listValIterator.next();
            if(!next.isNull()) {
                // The limit is checked per non-null element against the whole weight. With 9 kept
                // values, freqWeight 2 and limit 10, 11 > 10 drops the entire list.
                if (((double)mergeValues.size() + freqWeight )> maxListSize) {
                    // error--exceeds max list size
                    // make datacollection invalid, then leave loop
                    mergeValues = null;
                    return;
                }
                else {
                    // A fractional weight rounds up: freqWeight 1.5 adds the value twice, and a
                    // weight of 0 or less adds nothing.
                    for (int i = 0; i<freqWeight; i++) {
                        mergeValues.add(next);
                    }
                }
            }
        }
    }
    
    /**
     * Adds a value to the pool values
     *
     * @param x possibly LIST value to be added
     * @param freqWeight frequency weight
     */    
    protected void updatePoolValues(DataVal x, double freqWeight) {
        // if unbounded, do nothing
        if (poolValues == null )
            return;
        
        // The pool keeps x itself, so a list is one entry; merge instead adds the list's elements.
        if (((double)poolValues.size() + freqWeight )> maxListSize) {
            poolValues = null;            
        }
        else {
            for (int i = 0; i<freqWeight; i++) {
                poolValues.add(x); 
            }
        }
    }
    
    /**
     * Creates a DataVal of ListVal type from the merge values
     * @return the ListVal (or a null ListVal if the merge values are null)
     */
    protected DataVal makeMergeListVal() {
        return makeListVal(mergeValues);

    }
    
    /**
     * Creates a DataVal of ListVal type from the pool values
     * @return the ListVal (or a null ListVal if the pool values are null)
     */    
    protected DataVal makePoolListVal() {
        return makeListVal( poolValues);
    }
    
    
    /**
     * Creates a DataVal of ListVal type from the given List
     * @param vals the list containing data for the ListVal to be created
     * @return the ListVal (or a null ListVal if vals is null)
     */
    protected DataVal makeListVal(List<DataVal> vals) {
        // A dropped list becomes a null ListVal, which restorePoolValues and restoreMergeValues
        // turn back into null, so the dropped state survives a dump and restore.
        return  vals == null ?
                (DataVal)ListVal.makeNull() :
                (DataVal)new ListVal(DataVal.DataType.LIST, getListDataType(), vals);
    }
    
    
    /**
     * Element type follows the concrete subclass; every other subclass lists REAL values.
     */
    private DataVal.DataType getListDataType() {
        if (this instanceof ContStatsLong) {
            return DataVal.DataType.INT;
        }
        else if (this instanceof ContStatsString) {
            return DataVal.DataType.STRING;
        }
        else {
            return DataVal.DataType.REAL;
        }
    }
    
    /**
     * Same rules as the update methods: a dropped side drops this list, and so does a combined
     * size above maxListSize, e.g. 6 + 5 with a limit of 10.
     */
    protected void combineMergeValues(ContStatsBase otherStats) {
     
        /*
         * either one is no good.  Remember, null is the flag meaning unbound (whether invalid or not)
         */
        if ((this.mergeValues == null) || (otherStats.mergeValues == null)) {
            this.mergeValues = null;
        }
        else { // both are good.  Will the length be ok?
            if (this.mergeValues.size() + otherStats.mergeValues.size() >  maxListSize) {
                this.mergeValues = null;
            }
            else {
                this.mergeValues.addAll(otherStats.mergeValues);
            }
        }
    }
    
    protected void combinePoolValues(ContStatsBase otherStats) { 
        /*
         * either one is no good.  Remember, null is the flag meaning unbound (whether invalid or not)
         */
        if ((this.poolValues == null) || (otherStats.poolValues == null)) {
            this.poolValues = null;
        }
        else { // both are good.  Will the length be ok?
            if (this.poolValues.size() + otherStats.poolValues.size() >  maxListSize) {
                this.poolValues = null;
            }
            else {
                this.poolValues.addAll(otherStats.poolValues);
            }
        }

    }

}
