package com.qualara.ac.descriptives.datainterest;

import com.qualara.math.MissingValue;

/**
 * Continuous by categorical data interest: completeness, missing patterns, strength of the
 * relationship (eta squared, one-way ANOVA significance), linearity (for an ordinal categorical
 * field: r squared with the category order over eta squared), and the categories with an unusual
 * mean or variance; BaseInterests are null when not computed.
 */
public class ScaByCatInterest {

    protected EffSizeConfInter esci = null;
    protected BaseInterest completeness = null;
    protected MissingPatterns missingpatterns = null;
    protected AssociationSignificance associationsign = null;
    protected BaseInterest linearity = null;
    protected BaseInterest unusualCateMean = null;
    protected BaseInterest unusualCateVar = null;
    protected double interestingness = MissingValue.getMissing();

    public EffSizeConfInter getEsci() {
        return esci;
    }

    public BaseInterest getCompleteness() {
        return completeness;
    }

    public MissingPatterns getMissingpatterns() {
        return missingpatterns;
    }

    public AssociationSignificance getAssociationsign() {
        return associationsign;
    }

    public BaseInterest getLinearity() {
        return linearity;
    }

    public BaseInterest getUnusualCateMean() {
        return unusualCateMean;
    }

    public BaseInterest getUnusualCateVar() {
        return unusualCateVar;
    }

    public double getInterestingness() {
        return interestingness;
    }

    @Override
    public String toString() {
        return "ScaByCatInterest [esci=" + esci + ", completeness=" + completeness + ", associationsign="
                + associationsign + ", linearity=" + linearity + ", interestingness=" + interestingness + "]";
    }
}
