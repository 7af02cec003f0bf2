/*
 * Keeps a running total of frequency weight for each integer category code, held in a fixed-size
 * array. update adds one weighted observation, merge adds another stat's totals cell by cell and
 * counts the merge, and remove subtracts another stat's totals again. All three go through
 * updateWgtEachCat, which rejects indexes past the end of the array. Only the array is serialized,
 * compared and hashed.
 */
package com.qualara.ac.sdp.stat.core;

import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.sdp.stat.UniStat;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class CatUniStat implements UniStat, Cloneable {
    
    public String copyright() {
        return "Copyright Example Company 2011";
    }
    
    private static final long serialVersionUID = 1236278256201673734L;

    /**
     * The index is the category code; the no-argument constructor makes 15 cells.
     */
    private double[] wgtEachCat;

    /**
     * number of stats merged
     */
    private transient int numOfMerged = 0;
    
    public CatUniStat() {
        this( 15 );
    }
    
    public CatUniStat(int numCats) {
        wgtEachCat = new double[numCats];
    }
    
    @Override
    public void update(double val, double frqWgt) {
        // Missing values and weights at or below 1e-14 are skipped; a NaN weight also fails the
        // greater-than test, so it is skipped too.
        if ( MissingValue.isMissing( val ) || !(frqWgt > 1e-14) ) {
            return;
        }
        
        // The cast truncates the value to its category index, so 2.9 lands in cell 2.
        updateWgtEachCat( (int) val, frqWgt );
    }

    @Override
    public void merge( UniStat result ) {
        // The other stat must not have more cells than this one, or updateWgtEachCat throws; a
        // shorter array only adds to the leading cells.
        CatUniStat mapStat = (CatUniStat) result;
        int i = 0;
        for ( double d : mapStat.wgtEachCat ) {
            updateWgtEachCat( i, d );
            i++;
        }
        // The counter is transient and writeObject does not write it, so it reflects only the
        // merges made on this instance.
        numOfMerged++;
    }

    public int getNMerged() {
        return numOfMerged;
    }

    @Override
    public void writeObject( DataOutput dataOutput ) throws IOException {
        ACSerializationUtils.writeDoubleArray( wgtEachCat, dataOutput );
    }

    @Override
    public Object readObject( DataInput dataInput ) throws IOException {
        // Replaces the whole array, so the category count becomes whatever was written rather than
        // what the constructor set.
        wgtEachCat = ACSerializationUtils.readDoubleArray( dataInput );
        return this;
    }
    
    /**
     * Reverses merge by subtracting the other stat's weight from each cell; numOfMerged is left
     * unchanged.
     */
    public void remove( CatUniStat other ) {
        int i = 0;
        for ( double d : other.wgtEachCat ) {
            updateWgtEachCat( i, -d );
            i++;
        }
    }
    
    public int getNumOfCats() {
        return wgtEachCat.length;
    }
    
    public double get(int iCat) {
        return wgtEachCat[iCat];
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hash and equality cover only the cell weights, and numOfMerged is ignored.
        result = prime * result + Arrays.hashCode( wgtEachCat );
        return result;
    }

    @Override
    public boolean equals( Object obj ) {
        if ( this == obj )
            return true;
        if ( obj == null )
            return false;
        if ( getClass() != obj.getClass() )
            return false;
        CatUniStat other = (CatUniStat) obj;
        if ( !Arrays.equals( wgtEachCat, other.wgtEachCat ) )
            return false;
        return true;
    }
    
    @Override
    public String toString() {
        return "CatUniStat [wgtEachCat=" + Arrays.toString( wgtEachCat ) + "]";
    }

    @Override
    public CatUniStat clone() {
        CatUniStat result = null;
        try {
            result = (CatUniStat)super.clone();
            // The array is copied so that updates on the clone do not touch this instance's
            // totals.
            result.wgtEachCat = wgtEachCat.clone();
        } catch ( CloneNotSupportedException e ) {
            throw new ACException(ACMessages.INTERNAL_ERROR);
        }
        return result;
    }
    
    private void updateWgtEachCat(int iCat, double frqWgt) {
        // Only indexes past the end of the array are rejected here, with an ACException.
        if ( iCat >= wgtEachCat.length ) {
            throw new ACException(ACMessages.INTERNAL_ERROR);
        }
        
        wgtEachCat[iCat] += frqWgt;
    }
}
