/*
 * Closed integer range from small to large, used as a time index span. It supports overlap tests,
 * intersection, joining of adjacent spans and binary serialization.
 */
package com.qualara.ac.stp.mr.detectmissing;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Span implements ACSerializable, Comparable<Object>, Cloneable{
    public String copyright() {
        return "Copyright Sample Vendor 2011";
    }
    private static final long serialVersionUID = -696481492587616481L;
    /**
     * Both ends are inclusive; the default constructor leaves both at 0, a span of one value.
     */
    private int small;
    private int large;
    public Span(){
    }

    public Span(int small){
        this.small = small;
        this.large = small;
    }
    
    public int getLarge() {
        return large;
    }

    public void setLarge(int large) {
        this.large = large;
    }

    public int getSmall() {
        return small;
    }

    /**
     * Inclusive count, so [3,7] gives 5.
     */
    public int count(){
        return large - small + 1;
    }
    /**
     * True only when the span holds more than one value.
     */
    public boolean hasLarge(){
        return (large > small);
    }
    
    /**
     * True when any endpoints coincide, or when the lower-starting span ends above the other's
     * start, as with [1,5] and [4,9]. Adjacent spans such as [1,3] and [4,6] give false, and so
     * does null.
     */
    public boolean hasIntersection(Span other){
        boolean ret = false;
        if (other != null){
            if (this.small == other.large || this.small == other.small || this.large == other.small || this.large == other.large){
                ret = true;
            }else if (this.small < other.small ) {
                if(this.large > other.small){
                    ret = true;
                }
            }else{
                if(other.large > this.small){
                    ret = true;
                }
            }
        }
        return ret;
    }

    
    /**
     * Number of integers both spans share, or 0 when they are disjoint or other is null; [1,5]
     * with [3,8] gives 3, and [4,6] with [1,5] gives 2.
     */
    public int commonCount(Span other){
        int ret = 0;
        if (other != null){
            if (this.small <= other.small){
                if (this.large >= other.small){
                    if (this.large <= other.large){
                        ret = this.large - other.small + 1;
                    }else{
                        ret = other.large - other.small + 1;
                    }
                }
            }else if (this.small <= other.large){
                if (this.large > other.large){
                    ret = other.large - this.small + 1;
                }else{
                    ret = this.large - this.small + 1;
                }
            }
        }
        return ret;
    }
    
    /**
     * Checks only this span's large end against the argument, so this [1,5] with [4,9] is true
     * because 5 > 4; null gives false.
     */
    public boolean hasIntersectionWithLargeOne(Span large){
        boolean ret = false;
        if (large != null){
            if (large.small == this.large || this.large == large.large){
                ret = true;
            }else if (this.large > large.small){
                ret = true;
            }
        }
        return ret;
        
    }
    
    /**
     * Mirror of the check above: compares the argument's large end with this span's small end.
     */
    public boolean hasIntersectionWithSmallOne(Span small){
        boolean ret = false;
        if (small != null){
            if (this.small == small.large || this.large == small.large){
                ret = true;
            }else if (small.large > this.small){
                ret = true;
            }
        }
        return ret;
        
    }
    
    /**
     * Narrows this span to its overlap with other and returns true; when they are disjoint it
     * returns false and leaves this span unchanged. [1,10] with [3,8] becomes [3,8], and [4,10]
     * with [1,8] becomes [4,8].
     */
    public boolean intersectWithOther(Span other){
        boolean ret = false;
        if (this.small <= other.small){
            if (this.large >= other.small){
                if (this.large <= other.large){
                    this.small = other.small;
                    ret = true;
                }else{
                    this.small = other.small;
                    this.large = other.large;
                    ret = true;
                }
            }
        }else if (this.small <= other.large){
            ret = true;
            if (this.large > other.large){
                this.large = other.large;
            }            
        }
        return ret;
            
        
    }
    
    /**
     * Extends downward only when the argument ends right before this span, so [1,3] followed by
     * [4,6] becomes [1,6]; overlapping spans return false.
     */
    public boolean mergeSmall(Span small) {
        boolean canMerge = false;
        if ((small.getLarge()+1)==(this.small)) {
            this.small = small.getSmall();
            canMerge = true;
        } 
        return canMerge;
    }
    
    /**
     * Extends upward only when the argument starts right after this span ends.
     */
    public boolean mergeLarge(Span large) {
        boolean canMerge = false;
        if ((this.getLarge()+1)==(large.getSmall())) {
            this.large = large.getLarge();
            canMerge = true;
        } 
        return canMerge;
    }
    
    /**
     * Ascending list of every value in the span; it is empty when large is below small.
     */
    public List<Integer> toList(){
        List<Integer> ret = new ArrayList<Integer>();
        for (int i = this.small; i <= this.large; i++){
            ret.add(i);
        }
        return ret;
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + large;
        result = prime * result + small;
        return result;
    }
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Span other = (Span) obj;
        if (large != other.large)
            return false;
        if (small != other.small)
            return false;
        return true;
    }
    /**
     * Orders by small only, so spans with the same small but a different large compare as 0 even
     * though equals is false.
     */
    public int compareTo(Object o){
        Span other = (Span)o;
        return (small < other.small) ? -1 : ((small == other.small) ? 0 : 1);
    }

    @Override
    public String toString() {
        return "Span [small=" + small + ", large=" + large + "]";
    }
    
    /**
     * Both fields are ints, so the copy changes independently of the original.
     */
    public Span clone(){
        try {
            return (Span)super.clone();
        } catch (CloneNotSupportedException e) {
            throw new ACException(e, ACMessages.INTERNAL_ERROR);
        }
    }
    
    /**
     * Writes small then large, and readObject reads them back in that order.
     */
    public void writeObject(DataOutput dataOutput) throws IOException {
        dataOutput.writeInt(small);
        dataOutput.writeInt(large);
    }

    
    public Object readObject(DataInput dataInput) throws IOException {
        small = dataInput.readInt();
        large = dataInput.readInt();
        return this;
    }
}
