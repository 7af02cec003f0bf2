/*
 * Represents a set of int item codes as an array kept in ascending order with a cached hash, plus
 * previous and next links that let a caller chain sets into a doubly linked list. Every
 * constructor leaves the array sorted and the hash current, either by copying another set, by
 * holding at most one item, or by sorting its input. equals, hasItem, union and isSubsetOf all
 * rely on that order. union merges two sorted arrays and builds its result through the
 * length-limited constructor, and writeObject and readObject move only the items through
 * DataOutput and DataInput.
 */
package com.qualara.ac.acpmml.model.associationmodel;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

public final class ItemSet implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Hash multipliers: 49 odd primes, picked by position with index i % 49, so positions past 48
     * reuse them from the start.
     */
    static final int[] factor = {3,5,7,11,13,17,19,23,29,31,37,41,43,47,53,59,61,67,71,73,79,83,89,97,101,103,107,109,113,
        127,131,137,139,149,151,157,163,167,173,179,181,191,193,197,199,211,223,227,229};
    private ItemSet previous;
    private ItemSet next;
    private int[] theArray;
    /**
     * Must be recomputed after any change to theArray, because equals compares it before comparing
     * items.
     */
    private int hashCode;

    public ItemSet getNext() {
        return next;
    }

    public ItemSet getPrevious() {
        return previous;
    }

    public void setNext(ItemSet aSet) {
        next = aSet;
    }

    public void setPrevious(ItemSet aSet) {
        previous = aSet;
    }

    public ItemSet() {
        next = null;
        previous = null;
        theArray = new int[0];
        hashCode = itemSetHash();
    }

    public ItemSet(int item) {
        next = null;
        previous = null;
        theArray = new int[1];
        theArray[0] = item;
        hashCode = itemSetHash();
    }

    /**
     * Copies the items and reuses the source's hash, since the source array is already sorted; the
     * links stay null.
     */
    public ItemSet(ItemSet set) {

        this.theArray = set.getTheArray().clone();
        this.hashCode = set.hashCode;
    }

    /**
     * The input array is cloned, so later changes by the caller do not affect this set; sort also
     * computes the hash.
     */
    public ItemSet(int[] array) {
        next = null;
        previous = null;
        theArray = array.clone();
        sort();
    }

    /**
     * Takes only the first length entries of set, which lets union pass an oversized buffer;
     * duplicates among those entries are kept. The preconditions are checked only when
     * ITEM_ENFORCE_PRE is on.
     */
    public ItemSet(int[] set, int length) {

        if (AssociationContractConst.ITEM_ENFORCE_PRE) {
            ContractAssert.PreCondition(length >= 0, "length>=0");
            ContractAssert.PreCondition(set != null,"set!=null");
        }

        next = null;
        previous = null;
        theArray = new int[length];


        for (int i = 0; i < theArray.length; i++) {
            theArray[i] = set[i];
        }
        sort();
    }

    /**
     * Insertion sort into ascending order that keeps duplicates, so {5,2,5} becomes {2,5,5}; it
     * finishes by recomputing the hash, so callers need no separate rehash.
     */
    void sort() {
        int l = 0;
        int r = theArray.length;
        for (int i = l + 1; i < r; i++) {
            int hold = theArray[i];
            int j = i - 1;
            while (j >= 0 && theArray[j] > hold) {
                theArray[j + 1] = theArray[j];
                j--;
            }
            theArray[j + 1] = hold;
        }
        hashCode = itemSetHash();
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        boolean allSame = true;
        try {
            int[] oI = ((ItemSet) o).getTheArray();
            // The length and hash check rejects most unequal sets before the item loop; an object
            // that is not an ItemSet lands in the catch and yields false.
            if (oI.length == theArray.length && o.hashCode() == hashCode) {
                for (int i = 0; i < theArray.length; i++) {

                    if (oI[i] != theArray[i]) {
                        allSame = false;
                        break;
                    }
                }
                if (allSame) {
                    result = true;
                }
            }
        } catch (ClassCastException e) {

        }

        return result;
    }

    public int length() {
        return theArray.length;
    }

    public int getItemAt(int i) {
        if (AssociationContractConst.ITEM_ENFORCE_PRE) {
            ContractAssert.PreCondition(i < length(),"i<this.length()");
            ContractAssert.PreCondition(i >= 0, "i>=0");
        }
        return theArray[i];
    }

    /**
     * Returns the backing array itself, not a copy, so writing to it skips sorting and leaves the
     * cached hash stale.
     */
    public int[] getTheArray() {
        return theArray;
    }

    public void updateItemSet(int item) {

        if (AssociationContractConst.ITEM_ENFORCE_PRE) {
            ContractAssert.PreCondition(length() == 1,"this.length()==1");
        }
        // Replaces the only item of a one-item set, and the hash is then recomputed because the
        // item changed.
        hashCode = 0;
        theArray[0] = item;
        hashCode = itemSetHash();
    }

    private int itemSetHash() {

        int result = 0;

        for (int i = 0; i < theArray.length; i++) {

            // XORs each item times its position's prime, so the value depends on position: {2,5}
            // gives 2*3 ^ 5*5 = 6 ^ 25 = 31. Products wrap on int overflow.
            result ^= theArray[i] * factor[i%49];

        }
        return result;
    }

    public boolean hasItem(int item) {

        for (int i = 0; i < theArray.length; i++) {

            if (theArray[i] == item) {
                return true;
            }
            // items are sorted, so no later item can match
            if (theArray[i] > item) {
                return false;
            }
        }

        return false;
    }

    public ItemSet union(ItemSet second) {
        // A null argument gives null rather than a copy of this set.
        if (second==null){
            return null;
        }
        if (theArray.length == 0) {
            return new ItemSet(second);

        } else if (second.theArray.length == 0) {
            return new ItemSet(this);

        } else {
            int firstIndex = 0;
            int secondIndex = 0;
            int resultIndex = 0;
            int firstItem;
            int secondItem;

            // Sized for the case of no shared items; shared items are written once, so resultIndex
            // can end smaller, and the final constructor keeps only that many entries.
            int[] resultAr = new int[theArray.length + second.theArray.length];

            firstItem = theArray[firstIndex];
            secondItem = second.theArray[secondIndex];


            // Merges the two ascending arrays: for {1,3} and {3,4} it writes 1, then 3 once for
            // both sets, and the tail loop adds 4, giving {1,3,4} with resultIndex 3.
            while (firstIndex < theArray.length && secondIndex < second.theArray.length) {

                if (firstItem < secondItem) {

                    resultAr[resultIndex++] = firstItem;
                    firstIndex++;

                    // The current item is refreshed only while an index remains, and the loop
                    // condition exits before the old value is used again.
                    if (firstIndex < theArray.length) {
                        firstItem = theArray[firstIndex];

                    }
                } else if (firstItem == secondItem) {
                    resultAr[resultIndex++] = firstItem;
                    firstIndex++;
                    secondIndex++;

                    if (firstIndex < theArray.length) {
                        firstItem = theArray[firstIndex];

                    }
                    if (secondIndex < second.theArray.length) {
                        secondItem = second.theArray[secondIndex];

                    }

                } else {

                    resultAr[resultIndex++] = secondItem;
                    secondIndex++;
                    if (secondIndex < second.theArray.length) {
                        secondItem = second.theArray[secondIndex];

                    }

                }
            }

            while (firstIndex < theArray.length) {

                resultAr[resultIndex++] = theArray[firstIndex++];
            }
            while (secondIndex < second.theArray.length) {

                resultAr[resultIndex++] = second.theArray[secondIndex++];
            }
            return new ItemSet(resultAr, resultIndex);
        }
    }

    public boolean isSubsetOf(ItemSet bigSet) {
        // A null set is treated as containing this set, so the result is true.
        if (bigSet == null) {
            return true;
        }
        if (this.theArray.length > bigSet.length()) {
            return false;
        }
        else if (this.theArray.length == bigSet.length()) {
            // With equal lengths a subset must be the same set, so equals decides.
            return equals(bigSet);
        }
        else {
            int firstIndex = 0, secondIndex = 0;

            int diff;

            while (firstIndex < this.theArray.length && secondIndex < bigSet.theArray.length) //go
            // through second array
            {
                // For {2,5} against {1,2,5,7} the diffs are 1, 0 and 0, which skip 1 and match 2
                // and 5, leaving firstIndex at 2, so the result is true.
                diff = this.theArray[firstIndex] - bigSet.getItemAt(secondIndex);

                // The small set's item is below the current big-set item, and later big-set items
                // are only larger, so it cannot appear.
                if (diff < 0) {
                    return false;
                }
                if (diff == 0) {
                    firstIndex++;
                    secondIndex++;
                } else {
                    secondIndex++;
                }
            }

            if (firstIndex < this.theArray.length) {
                return false;
            }

            return true;
        }
    }

    /**
     * Writes the number of items and then the items; the links are not written.
     */
    public void writeObject(DataOutput dataOutput) throws IOException {
        dataOutput.writeInt(theArray.length);
        for (int item : theArray) {
            dataOutput.writeInt(item);
        }
    }

    /**
     * Reads what writeObject wrote into this set, sorted and rehashed.
     * 
     * @return this set
     */
    public Object readObject(DataInput dataInput) throws IOException {
        // The stored count sizes the new array; the previous and next links are left unchanged.
        int length = dataInput.readInt();
        theArray = new int[length];
        for (int i = 0; i < length; i++) {
            theArray[i] = dataInput.readInt();
        }
        sort();
        return this;
    }

    @Override
    public String toString() {
        String temp = "{";
        for (int item: theArray){
            temp += item;
            temp += ",";
        }
        // Drops the trailing comma, so the items 1 and 2 print as {1,2} and an empty set prints as
        // {}.
        String result = theArray.length > 0 ? temp.substring(0, temp.length()-1) : temp;
        result +="}";
        return result;
    }
}
