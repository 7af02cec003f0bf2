/*
 * Carries one partition's partial pair statistics for field pair selection, along with a string
 * key. The statistics form scale-by-scale and category-by-category symmetric matrices and a
 * scale-by-category rectangular matrix. writeObject and readObject move the key and then the three
 * matrices in one fixed order, so the two methods must change together to stay compatible.
 */
package com.qualara.ac.descriptives.selectionstrategy;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.descriptives.base.DERectMatrix;
import com.qualara.ac.descriptives.base.DESerializationUtils;
import com.qualara.ac.descriptives.base.DESymMatrix;
import com.qualara.ac.descriptives.statistics.bivariate.MRCatBivStat;
import com.qualara.ac.descriptives.statistics.bivariate.MRScaBivStat;
import com.qualara.ac.descriptives.statistics.bivariate.MRScaByCatBivStat;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * This class holds the partial summary result of each partition for field pair
 * selection procedure
 * 
 */
public class SelectionStrategyMapResult implements ACSerializable {

    /**
     * Serial Version ID
     */
    private static final long serialVersionUID = -2414331550931053240L;

    /**
     * Copyright Information
     */
    public String copyright() {
        return "Copyright Example Corp. 2011";
    }

    // data fields
    String key = null;
    
    // scale by scale pair statistics
    DESymMatrix<MRScaBivStat> scaBivStatMatrix = null;
  
    // scale by category pair statistics
    DERectMatrix<MRScaByCatBivStat> scaByCatBivStatMatrix = null;
    
    // category by category pair statistics
    DESymMatrix<MRCatBivStat> catBivStatMatrix = null;

    // methods
    public void writeObject(DataOutput dataOutput) throws IOException {
        // write data
        ACSerializationUtils.writeString(this.key, dataOutput);
        // Each matrix is written with its element class so the reader can rebuild the matching
        // statistic type.
        DESerializationUtils.writeSymMatrix(MRScaBivStat.class,
                this.scaBivStatMatrix, dataOutput);
        DESerializationUtils.writeRectMatrix(MRScaByCatBivStat.class,
                this.scaByCatBivStatMatrix, dataOutput);
        DESerializationUtils.writeSymMatrix(MRCatBivStat.class,
                this.catBivStatMatrix, dataOutput);
    }

    /**
     * Overwrites this instance's fields from the stream and returns the same object, so a new
     * instance can be filled and used in one expression.
     */
    public SelectionStrategyMapResult readObject(DataInput dataInput) throws IOException {
        // read in data        
        this.key = ACSerializationUtils.readString(dataInput);
        this.scaBivStatMatrix = DESerializationUtils.readSymMatrix(
                MRScaBivStat.class, dataInput);
        this.scaByCatBivStatMatrix = DESerializationUtils.readRectMatrix(
                MRScaByCatBivStat.class, dataInput);
        this.catBivStatMatrix = DESerializationUtils.readSymMatrix(
                MRCatBivStat.class, dataInput);

        //return the handle to itself
        return this;
    }

    public String getKey() {
        return key;
    }

    public DESymMatrix<MRScaBivStat> getScaBivStatMatrix() {
        return scaBivStatMatrix;
    }

    public DERectMatrix<MRScaByCatBivStat> getScaByCatBivStatMatrix() {
        return scaByCatBivStatMatrix;
    }

    public DESymMatrix<MRCatBivStat> getCatBivStatMatrix() {
        return catBivStatMatrix;
    }
}
