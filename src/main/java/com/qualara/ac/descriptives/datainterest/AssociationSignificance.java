package com.qualara.ac.descriptives.datainterest;

import com.qualara.math.MissingValue;

/**
 * Association significance.
 */
public class AssociationSignificance {
    public String copyright() {
        return "Copyright Example Vendor 2011";
    }

    /**
     * The constructor and setters are package-private, so only code in this package builds and
     * fills the object. Other callers can only read it.
     */
    AssociationSignificance() {}

    /**
     * Get effectsize that between different fields.
     * 
     * @return value of effectsize, or SYSMIS if unavailable
     */
    public double getEffectsize() {
        return effectsize;
    }
    
    /**
     * Set effectsize
     * 
     * @param effectsize value of effectsize
     */
    void setEffectsize(double effectsize) {
        this.effectsize = effectsize;
    }
    
    /**
     * Get odds ratio.
     * 
     * @return odds ratio object, or null if unavailable
     */
    public LogOddsRatio getLogOddsRatio() {
        return logOddsRatio;
    }
    
    /**
     * Set odds ratio
     * 
     * @param logOddsRatio odds ratio object
     */
    void setLogOddsRatio(LogOddsRatio logOddsRatio) {
        this.logOddsRatio = logOddsRatio;
    }
    
    /**
     * Get base interest object.
     * 
     * @return base interest object
     */
    public BaseInterest getBaseInterest() {
        return baseInterest;
    }
    
    /**
     * Set base interest.
     * 
     * @param baseInterest base interest
     */
    void setBaseInterest(BaseInterest baseInterest) {
        this.baseInterest = baseInterest;
    }

    @Override
    public String toString() {
        return "AssociationSignification [effectsize=" + effectsize + ", baseInterest=" + baseInterest
                + ", logOddsRatio=" + logOddsRatio + "]";
    }

    /**
     * The 64-bit pattern of effectsize is folded into an int by XORing its high and low halves, as
     * Double.hashCode does. Example: 1.0 has bits 0x3FF0000000000000, which folds to 0x3FF00000.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((baseInterest == null) ? 0 : baseInterest.hashCode());
        long temp;
        temp = Double.doubleToLongBits(effectsize);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + ((logOddsRatio == null) ? 0 : logOddsRatio.hashCode());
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
        AssociationSignificance other = (AssociationSignificance) obj;
        if (baseInterest == null) {
            if (other.baseInterest != null)
                return false;
        } else if (!baseInterest.equals(other.baseInterest))
            return false;
        // Comparing bit patterns rather than using == keeps equals consistent with hashCode. Two
        // identical missing markers compare equal, and 0.0 differs from -0.0.
        if (Double.doubleToLongBits(effectsize) != Double.doubleToLongBits(other.effectsize))
            return false;
        if (logOddsRatio == null) {
            if (other.logOddsRatio != null)
                return false;
        } else if (!logOddsRatio.equals(other.logOddsRatio))
            return false;
        return true;
    }
    
    /**
     * Unset numbers hold the missing-value marker, not 0, so an effect size that was never
     * computed can be told apart from a zero one.
     */
    double effectsize = MissingValue.getMissing();
    BaseInterest baseInterest = null;
    LogOddsRatio logOddsRatio = null;
}
