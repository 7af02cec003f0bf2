package com.qualara.ac.descriptives.datainterest;

import com.qualara.math.MissingValue;

/**
 * Categorical univariate data interest object. <br/><br/>
 * Univariate: <br/>
 *     Completeness (BaseInterest) <br/>
 *     Category Imbalance (BaseInterest)  <br/>
 *     Influential Categories (InfluentialCategoriesForOneCat)  <br/><br/>
   Data Interest value is missing ( MissingValue.SYSMIS ) if it is not computed, 
   Enum value is UNKNOWN if it is not computed,
   object value is null if it is not computed.
 */
public class CatUniInterest {
    public String copyright() {
        return "Copyright Example Vendor 2011";
    }
    
    /**
     * Get chi square effect size and its confidence interval.
     * 
     * @return effectsize, or null if effect size and its confidence interval were not computed.
     */
    public EffSizeConfInter getEsci() {
        return esci;
    }
    
    /**
     * Get base interest about completeness.
     * 
     * @return properties about completeness, or null if it was not computed.
     */
    public BaseInterest getCompleteness() {
        return completeness;
    }
    
    /**
     * Get category imbalance attributes.
     * 
     * @return category imbalance attributes, or null if it is not computed.
     */
    public BaseInterest getImbalance() {
        return imbalance;
    }
    
    /**
     * Get weighted average of influential score of categories.
     * 
     * @return The weighted average of influential scores, or SYSMIS
     */
    public double getWeightedAveIS() {
        return weightedAveIS;
    }
    
    /**
     * Get maximum value of influential score of categories.
     * 
     * @return The maximum of influential scores, or SYSMIS
     */
    public double getMaxIS() {
        return maxIS;
    }
    
    /**
     * Get influential categories attributes.
     * 
     * @return influential categories, or null if it is not computed
     */
    public InfluentialCategoriesForOneCat getInfluentialcategories() {
        // Returns the held object itself. Changes made through it alter this object's equals and
        // hashCode results.
        return influentialcategories;
    }

    @Override
    public String toString() {
        return "CatUniInterest [esci=" + esci + ", completeness=" + completeness + ", imbalance=" + imbalance
                + ", influentialcategories=" + influentialcategories + ", weightedAveIS=" + weightedAveIS + ", maxIS="
                + maxIS + "]";
    }

    /**
     * The hash uses the same six fields as equals. The BaseInterest fields hash by content, so two
     * separately built but equal measures give the same hash.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((completeness == null) ? 0 : completeness.hashCode());
        result = prime * result + ((esci == null) ? 0 : esci.hashCode());
        result = prime * result + ((imbalance == null) ? 0 : imbalance.hashCode());
        result = prime * result + ((influentialcategories == null) ? 0 : influentialcategories.hashCode());
        long temp;
        temp = Double.doubleToLongBits(maxIS);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(weightedAveIS);
        result = prime * result + (int) (temp ^ (temp >>> 32));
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
        CatUniInterest other = (CatUniInterest) obj;
        if (completeness == null) {
            if (other.completeness != null)
                return false;
        } else if (!completeness.equals(other.completeness))
            return false;
        if (esci == null) {
            if (other.esci != null)
                return false;
        } else if (!esci.equals(other.esci))
            return false;
        if (imbalance == null) {
            if (other.imbalance != null)
                return false;
        } else if (!imbalance.equals(other.imbalance))
            return false;
        if (influentialcategories == null) {
            if (other.influentialcategories != null)
                return false;
        } else if (!influentialcategories.equals(other.influentialcategories))
            return false;
        // The doubles are compared by bit pattern to stay consistent with hashCode. Two identical
        // missing markers are equal, and 0.0 differs from -0.0.
        if (Double.doubleToLongBits(maxIS) != Double.doubleToLongBits(other.maxIS))
            return false;
        if (Double.doubleToLongBits(weightedAveIS) != Double.doubleToLongBits(other.weightedAveIS))
            return false;
        return true;
    }

    /**
     * The fields are protected and this class has no setters, so values come from subclasses or
     * code in this package. Objects stay null and numbers hold the missing-value marker until
     * computed.
     */
    protected EffSizeConfInter esci = null;
    protected BaseInterest completeness = null;
    protected BaseInterest imbalance = null;
    protected InfluentialCategoriesForOneCat influentialcategories = null;
    protected double weightedAveIS = MissingValue.getMissing();
    protected double maxIS = MissingValue.getMissing();
}
