package com.qualara.ac.descriptives.datainterest;

import com.qualara.ac.acbase.Tuple2;
import com.qualara.ac.acmath.DataInterestInsights;
import com.qualara.ac.descriptives.statistics.test.ChiSquareTest;
import com.qualara.math.MissingValue;

/**
 * Influential categories
 */
public class BaseInfluential {
    public String copyright() {
        return "Copyright Example Vendor 2011";
    }

    /**
     * Get a chi square test result between chosen categories and other categories.
     * 
     * @return get ChiSquareTest, or null if not available.
     */
    public ChiSquareTest getChiSquareTest() {
        return chiTest;
    }
    
    /**
     * Get insight of this category.
     * 
     * @return insight
     */
    public int getInsight() {
        // Returns the enum's position rather than the constant. Reordering or inserting constants
        // in UnusualInsight changes the numbers callers receive. An unset insight gives the
        // ordinal of UNKNOWN.
        return insight.ordinal();
    }
    
    /**
     * Get effectsize of this category.
     * 
     * @return effectsize value, or SYSMIS if unavailable.
     */
    public double getEffectSize() {
        return effectSize;
    }
    
    /**
     * Get interestingness of this category.
     * 
     * @return interestingness value, or SYSMIS if unavailable.
     */
    public double getInterestingness() {
        return interestingness;
    }

    /**
     * Get the chosen category index for candidate categorical field.
     * 
     * @return category index, or -1 for invalid 
     */
    public int getOneCategoryIndex() {
        return oneCategoryIndex;
    }
    
    /**
     * Get the chosen categories indexes for both candidate categorical fields.
     * 
     * @return category indexes of both categorical fields, or null for invalid
     */
    public Tuple2<Integer, Integer> getTwoCategoriesIndexes() {
        return twoCategoriesIndexes;
    }
    
    /**
     * Determines if it is two categorical fields. 
     * 
     * @return true for it is two categorical fields, else false
     */
    public boolean isTwoCategoricalFields() {
        // The two-field case is signalled only by twoCategoriesIndexes being non-null.
        // oneCategoryIndex is not consulted.
        return getTwoCategoriesIndexes() != null;
    }

    @Override
    public String toString() {
        return "BaseInfluential [oneCategoryIndex=" + oneCategoryIndex + ", twoCategoriesIndexes="
                + twoCategoriesIndexes + ", chiTest=" + chiTest + ", insight=" + insight + ", effectSize=" + effectSize
                + ", interestingness=" + interestingness + "]";
    }

    /**
     * The hash uses every field that equals compares, so a change to one method needs the same
     * change in the other.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((chiTest == null) ? 0 : chiTest.hashCode());
        long temp;
        temp = Double.doubleToLongBits(effectSize);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        // Enum hashCode is identity-based, so these hash values can differ between JVM runs and
        // should not be stored.
        result = prime * result + ((insight == null) ? 0 : insight.hashCode());
        temp = Double.doubleToLongBits(interestingness);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + oneCategoryIndex;
        result = prime * result + ((twoCategoriesIndexes == null) ? 0 : twoCategoriesIndexes.hashCode());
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
        BaseInfluential other = (BaseInfluential) obj;
        if (chiTest == null) {
            if (other.chiTest != null)
                return false;
        } else if (!chiTest.equals(other.chiTest))
            return false;
        if (Double.doubleToLongBits(effectSize) != Double.doubleToLongBits(other.effectSize))
            return false;
        // Enum constants are singletons, so an identity check is enough and also handles null.
        if (insight != other.insight)
            return false;
        if (Double.doubleToLongBits(interestingness) != Double.doubleToLongBits(other.interestingness))
            return false;
        if (oneCategoryIndex != other.oneCategoryIndex)
            return false;
        if (twoCategoriesIndexes == null) {
            if (other.twoCategoriesIndexes != null)
                return false;
        } else if (!twoCategoriesIndexes.equals(other.twoCategoriesIndexes))
            return false;
        return true;
    }

    // -1 for invalid
    protected int oneCategoryIndex = -1;
    // null for invalid
    protected Tuple2<Integer, Integer> twoCategoriesIndexes = null;
    // ChiSquare test result for the representative category
    protected ChiSquareTest chiTest = null;
    /**
     * The fields are protected and this class has no setters, so values come from subclasses or
     * other code in this package. Until computed, the doubles hold the missing-value marker and
     * the insight holds UNKNOWN.
     */
    protected DataInterestInsights.UnusualInsight insight = DataInterestInsights.UnusualInsight.UNKNOWN;
    protected double effectSize = MissingValue.getMissing();
    protected double interestingness = MissingValue.getMissing();
}
