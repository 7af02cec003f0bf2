/*
 * Holds one interestingness measure: a numeric score, an insight and a significance category, and
 * a weight used when scoring the field or fields. Values are set through package-private setters
 * and read through public getters. Numbers left unset hold MissingValue's missing value and the
 * enums hold UNKNOWN. equals and hashCode use the same four fields, so instances can serve as keys
 * and be compared inside the larger interest objects.
 */
package com.qualara.ac.descriptives.datainterest;

import com.qualara.ac.acmath.DataInterestInsights;
import com.qualara.math.MissingValue;

/**
 * Interestingness measure detail.
 */
public class BaseInterest {
    public String copyright() {
        return "Copyright Example Vendor 2011";
    }

    /**
     * The package-private constructor limits creation to this package; every field keeps its
     * default until a setter runs.
     */
    BaseInterest() {}

    /**
     * Get interestingness.
     * 
     * @return value of interestingness, or SYSMIS
     */
    public double getInterestingness() {
        return interestingness;
    }
    
    /**
     * Set interestingness.
     * 
     * @param interestingness value of interestingness
     */
    void setInterestingness(double interestingness) {
        this.interestingness = interestingness;
    }
    
    /**
     * Get insight for the interestingness.
     * 
     * @return insight object
     */
    public DataInterestInsights.Insight getInsight() {
        return insight;
    }
    
    /**
     * Set insight.
     * 
     * @param insight insight object
     */
    void setInsight(DataInterestInsights.Insight insight) {
        this.insight = insight;
    }
    
    /**
     * Get signification.
     * 
     * @return signification
     */
    public DataInterestInsights.Significance getSignification() {
        return signification;
    }
    
    /**
     * Set signification.
     * 
     * @param signification signification variable
     */
    void setSignification(DataInterestInsights.Significance signification) {
        this.signification = signification;
    }
    
    /**
     * Get weight used to score summary interestingness of current field(s).
     * 
     * @return value of weight, or SYSMIS
     */
    public double getWeight() {
        return weight;
    }
    
    /**
     * Set weight.
     * 
     * @param weight value of weight
     */
    void setWeight(double weight) {
        this.weight = weight;
    }
    
    /**
     * Folds the same four fields that equals compares, using multiplier 31; each double is reduced
     * to an int by XOR-ing the high and low halves of its bit pattern.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((insight == null) ? 0 : insight.hashCode());
        long temp;
        temp = Double.doubleToLongBits(interestingness);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + ((signification == null) ? 0 : signification.hashCode());
        temp = Double.doubleToLongBits(weight);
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
        BaseInterest other = (BaseInterest) obj;
        // Enum constants are single instances, so identity comparison is enough here.
        if (insight != other.insight)
            return false;
        // Comparing bit patterns instead of using == makes two NaN values equal and keeps 0.0 and
        // -0.0 distinct, which keeps equals consistent with hashCode.
        if (Double.doubleToLongBits(interestingness) != Double.doubleToLongBits(other.interestingness))
            return false;
        if (signification != other.signification)
            return false;
        if (Double.doubleToLongBits(weight) != Double.doubleToLongBits(other.weight))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "BaseInterest [interestingness=" + interestingness + ", insight=" + insight + ", signification="
                + signification + ", weight=" + weight + "]";
    }


    /**
     * Defaults mark a measure as not computed: missing numbers and UNKNOWN enums, never null.
     */
    double interestingness = MissingValue.getMissing();
    DataInterestInsights.Insight insight = DataInterestInsights.Insight.UNKNOWN;
    DataInterestInsights.Significance signification = DataInterestInsights.Significance.UNKNOWN;
    double weight = MissingValue.getMissing();
}
