package com.qualara.ac.emmeans.output;

import com.qualara.ac.acbase.annotation.FromCppClass;
import com.qualara.math.MissingValue;

import java.util.ArrayList;

/**
 * Results for one cell of an EMMEANS term. Every numeric field starts as the missing value and
 * returns to it on reset, so a result that was never set reads as missing.
 */
@FromCppClass(value="MCMATH_NAMESPACE::MCEmmeansStats")
public class EmmeansStats {
    
    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }
    
    // store levels for one categorical field of an EMMENAS term. It has several elements if EMMEANS term
    //  is multi factor EMMENAS. 
    ArrayList<Integer> vCategories = new ArrayList<Integer>();
 
    // Mean of all the dependent fields of an EMMEANS term
    double mean = MissingValue.getMissing();
    
    // Standard error of all the dependent fields of an EMMEANS term
    double stdError = MissingValue.getMissing();
    
    // Lower confidence interval of all the dependent fields of an EMMEANS term
    double lowerCI = MissingValue.getMissing();    
    
    // Upper confidence interval of all the dependent fields of an EMMEANS term
    double upperCI = MissingValue.getMissing();    
    
    // Significance value of all the dependent fields of an EMMEANS term
    double sig = MissingValue.getMissing();
    
    // T statistics of all the dependent fields of an EMMEANS term
    double t = MissingValue.getMissing();
    
    // degree of freedom.
    double df = MissingValue.getMissing();
    
    public EmmeansStats() {
        reset();
    }
    
    public void reset() {
        // The null check is needed because setFactorCategories can store null.
        if (vCategories != null) {
            vCategories.clear();
        }
        
        mean = MissingValue.getMissing();
        stdError = MissingValue.getMissing();
        lowerCI = MissingValue.getMissing();
        upperCI = MissingValue.getMissing();
        sig = MissingValue.getMissing();
        df = MissingValue.getMissing();
        t = MissingValue.getMissing();
    }
    
    /**
     * @return the vCategories
     */
    public ArrayList<Integer> getFactorCategories() {
        // Returns the stored list itself, so changes made by the caller show up in this object.
        return vCategories;
    }

    /**
     * @param categories the categories to set
     */
    public void setFactorCategories(ArrayList<Integer> categories) {
        // Keeps the caller's list by reference and accepts null; later changes to that list change
        // this object.
        this.vCategories = categories;
    }

    /**
     * @return the mean
     */
    public double getEstimatedMean() {
        return mean;
    }

    /**
     * @param mean the mean to set
     */
    public void setEstimatedMean(double mean) {
        this.mean = mean;
    }

    /**
     * @return the stdError
     */
    public double getStandardError() {
        return stdError;
    }

    /**
     * @param stdError the stdError to set
     */
    public void setStandardError(double stdError) {
        this.stdError = stdError;
    }

    /**
     * @return the lowerCI
     */
    public double getLowerCI() {
        return lowerCI;
    }

    /**
     * @param lowerCI the lowerCI to set
     */
    public void setLowerCI(double lowerCI) {
        this.lowerCI = lowerCI;
    }

    /**
     * @return the upperCI
     */
    public double getUpperCI() {
        return upperCI;
    }

    /**
     * @param upperCI the upperCI to set
     */
    public void setUpperCI(double upperCI) {
        this.upperCI = upperCI;
    }

    /**
     * @return the sig
     */
    public double getSignificanceValue() {
        return sig;
    }

    /**
     * @param sig the sig to set
     */
    public void setSignificanceValue(double sig) {
        this.sig = sig;
    }

    /**
     * @return the df
     */
    public double getDF() {
        return df;
    }

    /**
     * @param df the df to set
     */
    public void setDF(double df) {
        this.df = df;
    }

    /**
     * @return the t
     */
    public double getTStatistics() {
        return t;
    }

    /**
     * @param t the t to set
     */
    public void setTStatistics(double t) {
        this.t = t;
    }
   
    @SuppressWarnings("unchecked")
    @Override
    public EmmeansStats clone() {
        // The new object's constructor has already given it an empty category list. When
        // vCategories is null, the clone keeps that empty list instead of null.
        EmmeansStats newObj = new EmmeansStats();
        
        if (vCategories != null) {
            // Shallow copy of the list. The Integer elements cannot change, so the clone's
            // categories do not depend on this object.
            newObj.vCategories = (ArrayList<Integer>)vCategories.clone();
        }
        
        newObj.mean = mean;
        newObj.stdError = stdError;
        newObj.lowerCI = lowerCI;
        newObj.upperCI = upperCI;
        newObj.sig = sig;
        newObj.df = df;
        newObj.t = t;
        
        return newObj;
    }  
}
