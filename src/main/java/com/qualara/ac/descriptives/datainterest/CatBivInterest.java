package com.qualara.ac.descriptives.datainterest;

import com.qualara.ac.acmath.DataInterestInsights;
import com.qualara.datarecord.DataVal;
import com.qualara.math.MissingValue;

import java.util.List;

/**
 * Categorical bivariate data interest object. <br/><br/>
 * Categorical x Categorical 
 * <br/>
 *     Completeness (BaseInterest)          <br/>
 *     Missing Patterns (MissingPatterns)   <br/>
 *     Strength of Relationship (AssociationSignificance<br/>
 *     Rater Agreement (BaseInterest)<br/>
 *     Modes of Fields X and Y (DataVal List) <br/>
 *     Simularity between Fields (Enum) <br/>
 *     Influential Groups when One categorical field is missing (InfluentialGroupsForTwoCat)  <br/>
 *     Influential Categories when One categorical field is missing (InfluentialCategoriesForTwoCat)  <br/>
 *     Marginal Distribution Comparison (MarginalDistributionComparison)  <br/><br/>
 * Interestingness
 * <br/>
 *     Monotonicity (BaseInterest)  <br/>
 * <br/><br/>
   Data Interest value is missing ( MissingValue.SYSMIS ) if it is not computed,
   Enum value is UNKNOWN if it is not computed,
   object value is null if it is not computed.
 */ 
public class CatBivInterest {
    public String copyright() {
        return "Copyright Example Vendor 2011";
    }

    /**
     * Get chi square effect size and its confidence interval .
     * 
     * @return EffSizeConfInter, or null if effect size and its confidence interval were not computed.
     */
    public EffSizeConfInter getEsci() {
        return esci;
    }

    /**
     * Get insight on similarity of the two fields distribution.
     * 
     * @return return SimilarityInsight.
     */
    public DataInterestInsights.SimilarityInsight getSimilarInsight() {
        return similarInsight;
    }

    /**
     * Get modes in interested field X, can be more than one if they occur the same number of times.
     * 
     * @return The list of modes from the field, as a list of DataVal objects
     */
    public List<DataVal> getFieldXModes() {
        // Returns the stored list itself, not a copy. Changes made through it alter this object,
        // including its equals and hashCode results.
        return fieldXModes;
    }

    /**
     * Get modes in interested field Y, can be more than one if they occur same number of times.
     * 
     * @return The list of modes from the field, as a list of DataVal objects
     */
    public List<DataVal> getFieldYModes() {
        return fieldYModes;
    }

    /**
     * Get modes in common of the two fields, i.e. combination of the modes from two fields. Notice that the mode fields are not necessarily in pairs.
     * 
     * @return The list of common modes from the field pair, as a list of DataVal objects
     */
    public List<DataVal> getCommonModes() {
        // This getter also returns the stored list, which is held separately from the two
        // per-field lists and is not built from them in this class.
        return commonModes;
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
     * Get base interest about completeness.
     * 
     * @return base interest in completeness, or null if it was not computed.
     */
    public BaseInterest getCompleteness() {
        return completeness;
    }

    /**
     * Get interestingness about missing patterns.
     * 
     * @return interestingness, or null if it was not computed.    
     */
    public MissingPatterns getMissingpatterns() {
        return missingpatterns;
    }

    /**
     * Get AssociationSignificance about the strength of relationship between fields.
     * 
     * @return AssociationSignificance, or null if it was not computed.
     */
    public AssociationSignificance getAssociationsign() {
        return associationsign;
    }

    /**
     * Get base interest details about monotonicity when each field holds order.  
     * 
     * @return monotonicity interestingness details, or null if their orders are not computeable.
     */
    public BaseInterest getMonotonicity() {
        return monotonicity;
    }

    /**
     * Get base interest details about the rater agreement.
     * 
     * @return rater agreement interestingness, or null if it is not computed.
     */
    public BaseInterest getRateragreement() {
        return rateragreement;
    }

    /**
     * Get the attributes of the marginal distribution comparison.  
     * 
     * @return attributes of the marginal distribution comparison, or null if it is not computed.
     */
    public MarginalDistributionComparison getMarginalDC() {
        return marginalDC;
    }

    /**
     * Get influential groups when One category field is Missing.
     * 
     * @return attributes of influential groups when One category field is Missing, or null if it is not computed.
     */
    public InfluentialGroupsForTwoCat getInfluentialgroups() {
        return influentialgroups;
    }

    /**
     * Get influential categories when One category field is Missing.
     * 
     * @return attributes of influential categories when One category field is Missing, or null if it is not computed.
     */
    public InfluentialCategoriesForTwoCat getInfluentialcategories() {
        return influentialcategories;
    }

    @Override
    public String toString() {
        return "CatBivInterest [esci=" + esci + ", completeness=" + completeness + ", associationsign="
                + associationsign + ", missingpatterns=" + missingpatterns + ", influentialgroups=" + influentialgroups
                + ", monotonicity=" + monotonicity + ", rateragreement=" + rateragreement + ", similarInsight="
                + similarInsight + ", fieldXModes=" + fieldXModes + ", fieldYModes=" + fieldYModes + ", commonModes="
                + commonModes + ", marginalDC=" + marginalDC + ", influentialcategories=" + influentialcategories
                + ", weightedAveIS=" + weightedAveIS + ", maxIS=" + maxIS + "]";
    }

    /**
     * The hash covers every field that equals compares. List hashes depend on element order, so
     * the same modes in a different order give a different hash.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((associationsign == null) ? 0 : associationsign.hashCode());
        result = prime * result + ((commonModes == null) ? 0 : commonModes.hashCode());
        result = prime * result + ((completeness == null) ? 0 : completeness.hashCode());
        result = prime * result + ((esci == null) ? 0 : esci.hashCode());
        result = prime * result + ((fieldXModes == null) ? 0 : fieldXModes.hashCode());
        result = prime * result + ((fieldYModes == null) ? 0 : fieldYModes.hashCode());
        result = prime * result + ((influentialcategories == null) ? 0 : influentialcategories.hashCode());
        result = prime * result + ((influentialgroups == null) ? 0 : influentialgroups.hashCode());
        result = prime * result + ((marginalDC == null) ? 0 : marginalDC.hashCode());
        long temp;
        temp = Double.doubleToLongBits(maxIS);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + ((missingpatterns == null) ? 0 : missingpatterns.hashCode());
        result = prime * result + ((monotonicity == null) ? 0 : monotonicity.hashCode());
        result = prime * result + ((rateragreement == null) ? 0 : rateragreement.hashCode());
        // The enum hashes by identity, so hash values of this class can differ between JVM runs.
        result = prime * result + ((similarInsight == null) ? 0 : similarInsight.hashCode());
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
        CatBivInterest other = (CatBivInterest) obj;
        if (associationsign == null) {
            if (other.associationsign != null)
                return false;
        } else if (!associationsign.equals(other.associationsign))
            return false;
        if (commonModes == null) {
            if (other.commonModes != null)
                return false;
        } else if (!commonModes.equals(other.commonModes))
            return false;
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
        // List.equals is order-sensitive. Mode lists holding the same values in another order make
        // the two objects unequal.
        if (fieldXModes == null) {
            if (other.fieldXModes != null)
                return false;
        } else if (!fieldXModes.equals(other.fieldXModes))
            return false;
        if (fieldYModes == null) {
            if (other.fieldYModes != null)
                return false;
        } else if (!fieldYModes.equals(other.fieldYModes))
            return false;
        if (influentialcategories == null) {
            if (other.influentialcategories != null)
                return false;
        } else if (!influentialcategories.equals(other.influentialcategories))
            return false;
        if (influentialgroups == null) {
            if (other.influentialgroups != null)
                return false;
        } else if (!influentialgroups.equals(other.influentialgroups))
            return false;
        if (marginalDC == null) {
            if (other.marginalDC != null)
                return false;
        } else if (!marginalDC.equals(other.marginalDC))
            return false;
        // The doubles are compared by bit pattern, matching hashCode. Two identical missing
        // markers are equal, and 0.0 differs from -0.0.
        if (Double.doubleToLongBits(maxIS) != Double.doubleToLongBits(other.maxIS))
            return false;
        if (missingpatterns == null) {
            if (other.missingpatterns != null)
                return false;
        } else if (!missingpatterns.equals(other.missingpatterns))
            return false;
        if (monotonicity == null) {
            if (other.monotonicity != null)
                return false;
        } else if (!monotonicity.equals(other.monotonicity))
            return false;
        if (rateragreement == null) {
            if (other.rateragreement != null)
                return false;
        } else if (!rateragreement.equals(other.rateragreement))
            return false;
        // Enum identity check, which also treats two nulls as equal.
        if (similarInsight != other.similarInsight)
            return false;
        if (Double.doubleToLongBits(weightedAveIS) != Double.doubleToLongBits(other.weightedAveIS))
            return false;
        return true;
    }

    /**
     * The fields are protected and this class has no setters, so values come from subclasses or
     * code in this package. Each stays null, UNKNOWN or the missing marker while its measure is
     * not computed, as the class comment lists.
     */
    protected EffSizeConfInter esci = null;
    protected BaseInterest completeness = null;
    protected AssociationSignificance associationsign = null;
    protected MissingPatterns missingpatterns = null;
    protected InfluentialGroupsForTwoCat influentialgroups = null;
    protected BaseInterest monotonicity = null;
    protected BaseInterest rateragreement = null;
    protected DataInterestInsights.SimilarityInsight similarInsight = DataInterestInsights.SimilarityInsight.UNKNOWN;
    protected List<DataVal> fieldXModes = null;
    protected List<DataVal> fieldYModes = null;
    protected List<DataVal> commonModes= null;
    protected MarginalDistributionComparison marginalDC = null;
    protected InfluentialCategoriesForTwoCat influentialcategories = null;
    protected double weightedAveIS = MissingValue.getMissing();
    protected double maxIS = MissingValue.getMissing();
}
