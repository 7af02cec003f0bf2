/*
 * Holds the residual and total sums of squares for a fitted regression, along with a running mean
 * and variance of the observed target. Reduce tasks fill the two sums, partial results are merged
 * by addition, and the getters derive MSE, R² and adjusted R² from the merged sums. Only the two
 * sums and the mean/variance object are serialized, so ySQ and nMerged are lost on a round trip.
 */
package com.qualara.ac.stp.mr.innerscore;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acmapreduce.Mergeable;
import com.qualara.ac.stp.base.FeaturesMeanVariance;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class InnerScoreMRresult implements ACSerializable, Mergeable<InnerScoreMRresult> {
    private static final long serialVersionUID = -5587872777589489702L;
    private double y_preY_square = 0;
    private double y_square;
    /**
     * Cached ratio of the residual sum to the total sum. Only getRSquare and getAdjustRSquare set
     * it, so it stays 0 until one of them runs.
     */
    private double ySQ = 0; // RSquare = ( 1 - ySQ )
    /**
     * Counts the merge calls on this object. The object a merge starts from is not counted.
     */
    private transient int nMerged = 0;
    
    /**
     * Transient, but writeObject and readObject still carry it explicitly as the third field.
     */
    private transient FeaturesMeanVariance yMeanVariance = new FeaturesMeanVariance();
    
    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        dataOutput.writeDouble(y_preY_square);
        dataOutput.writeDouble(y_square);
        ACSerializationUtils.writeObject(FeaturesMeanVariance.class, yMeanVariance, dataOutput);
    }
    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        y_preY_square = dataInput.readDouble();
        y_square = dataInput.readDouble();
        yMeanVariance = ACSerializationUtils.readObject(FeaturesMeanVariance.class, dataInput);
        return this;
    }
    /**
     * this function is used to calculate Mean Square Error
     */
    public double getMse(final int locationSize,
                         final int timeSize,
                         final int missingRecordNum,
                         final int non_redun_Nparameter){
        // Error degrees of freedom are the observed cells minus the fitted parameters. For
        // example, 10 locations by 5 times, with 2 missing and 3 parameters, gives 45, so mse =
        // y_preY_square / 45.
        int DF_e = locationSize*timeSize - missingRecordNum - non_redun_Nparameter;
        double mse = 0.0;
        // Only an exact zero is guarded, which avoids a 0/0 or x/0 division.
        if(DF_e==0) return Double.NaN;
        mse = y_preY_square / DF_e;
        return mse;
    }
    
    public double getySQ() {
        return ySQ;
    }
    public void setySQ(double ySQ) {
        this.ySQ = ySQ;
    }
    @Override
    public void merge(InnerScoreMRresult result){
        // Both sums are plain totals, so merging them is just addition. The order of merges does
        // not affect the result.
        y_preY_square += result.getY_preY_square();
        y_square += result.getY_square();
        yMeanVariance.merge(result.getyMeanVariance());
        ++nMerged;
    }
    public int getNMerged() {
        return nMerged;
    }
    /**
     * this function is used to calculate R square
     */
    public double getRSquare(){
        // A zero total sum of squares would make the ratio undefined, so NaN is returned instead.
        // For example, a residual sum of 2 over a total of 8 gives ySQ 0.25 and R² 0.75.
        if ( y_square > 0 ) {
            ySQ = y_preY_square / y_square;
            return 1.0 - ySQ;
        }
        return  Double.NaN;
    }
    /**
     * Calculate Adjusted r^2
     * @return 1.0 - Beta * (1 - r^2)
     */
    public double getAdjustRSquare(final int locationSize,
                                     final int timeSize,
                                     final int missingRecordNum,
                                     final int non_redun_Nparameter){
        int DF_e = locationSize*timeSize - missingRecordNum - non_redun_Nparameter;
        double BetaOfAdjustRSquare = 0.0;
        
        if (DF_e == 0)
            return Double.NaN;
        
        // Beta is n / DF_e with n = cells minus missing. With n = 48 and DF_e = 45, beta ≈ 1.0667,
        // and R² 0.75 adjusts to 1 − 1.0667 × 0.25 ≈ 0.733.
        BetaOfAdjustRSquare = ( (double)(locationSize*timeSize - missingRecordNum)/ (double)DF_e );
        if ( y_square > 0 ) {
            ySQ = y_preY_square / y_square;
            double res;
            res =1.0 - ySQ;
            res = 1.0 - BetaOfAdjustRSquare * (1.0 - res);
            return res;
        }
        return  Double.NaN;
    }
    
    public void setY_preY_square(double y_preY_square) {
        this.y_preY_square = y_preY_square;
    }
    public void setY_square(double y_square) {
        this.y_square = y_square;
    }
    public double getY_preY_square() {
        return y_preY_square;
    }
    public double getY_square() {
        return y_square;
    }
    public FeaturesMeanVariance getyMeanVariance() {
        return yMeanVariance;
    }
    
}
