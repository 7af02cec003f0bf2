/*
 * Holds the counts and timing reported for a data preparation run as boxed properties, each with a
 * matching getter and setter. No method computes or checks anything, so the class keeps no
 * relation between the counts. For instance, recommendedTotal is whatever a caller stored, not a
 * sum of the other recommended fields. Every field starts as null until it is set.
 */
package com.qualara.ac.output.xmldata.pmml.adp;

public class ProcessingSummary {
    /**
     * Integer rather than int lets a missing count stay null, but unboxing an unset value into an
     * int throws NullPointerException.
     */
    private Integer target;
    private Integer originalIputFields;
    private Integer recommendedTotal;
    private Integer recommendedOriginalFields;
    private Integer recommendedTransformationsOfOriginalFields;
    private Integer recommendedDerivedFromDateTime;
    private Integer recommendedConstructed;
    private Integer originalFieldsNotUsed;
    private Integer recommendedTarget;
    private Integer recommendedTransformTarget;
    /**
     * A Double, so fractional values such as 0.25 are kept exactly as passed; it is null until
     * setProcessingTimeInSecond runs.
     */
    private Double processingTimeInSecond;

    public Integer getTarget() {
        return target;
    }

    /**
     * Stores the argument unchanged, and passing null puts the property back to unset.
     */
    public void setTarget(Integer target) {
        this.target = target;
    }

    /**
     * The accessor names follow the field spelling originalIputFields exactly, so code that maps
     * by property name must use that spelling.
     */
    public Integer getOriginalIputFields() {
        return originalIputFields;
    }

    public void setOriginalIputFields(Integer originalIputFields) {
        this.originalIputFields = originalIputFields;
    }

    public Integer getRecommendedTotal() {
        return recommendedTotal;
    }

    /**
     * Any value, including zero or a negative number, is stored without a check.
     */
    public void setRecommendedTotal(Integer recommendedTotal) {
        this.recommendedTotal = recommendedTotal;
    }

    public Integer getRecommendedOriginalFields() {
        return recommendedOriginalFields;
    }

    public void setRecommendedOriginalFields(Integer recommendedOriginalFields) {
        this.recommendedOriginalFields = recommendedOriginalFields;
    }

    public Integer getRecommendedTransformationsOfOriginalFields() {
        return recommendedTransformationsOfOriginalFields;
    }

    public void setRecommendedTransformationsOfOriginalFields(
            Integer recommendedTransformationsOfOriginalFields) {
        this.recommendedTransformationsOfOriginalFields = recommendedTransformationsOfOriginalFields;
    }

    public Integer getRecommendedDerivedFromDateTime() {
        return recommendedDerivedFromDateTime;
    }

    public void setRecommendedDerivedFromDateTime(Integer recommendedDerivedFromDateTime) {
        this.recommendedDerivedFromDateTime = recommendedDerivedFromDateTime;
    }

    public Integer getRecommendedConstructed() {
        return recommendedConstructed;
    }

    public void setRecommendedConstructed(Integer recommendedConstructed) {
        this.recommendedConstructed = recommendedConstructed;
    }

    public Integer getOriginalFieldsNotUsed() {
        return originalFieldsNotUsed;
    }

    public void setOriginalFieldsNotUsed(Integer originalFieldsNotUsed) {
        this.originalFieldsNotUsed = originalFieldsNotUsed;
    }

    public Integer getRecommendedTarget() {
        return recommendedTarget;
    }

    public void setRecommendedTarget(Integer recommendedTarget) {
        this.recommendedTarget = recommendedTarget;
    }

    public Integer getRecommendedTransformTarget() {
        return recommendedTransformTarget;
    }

    public void setRecommendedTransformTarget(Integer recommendedTransformTarget) {
        this.recommendedTransformTarget = recommendedTransformTarget;
    }

    public Double getProcessingTimeInSecond() {
        return processingTimeInSecond;
    }

    /**
     * NaN or a negative time would be stored as given, because nothing here validates it.
     */
    public void setProcessingTimeInSecond(Double processingTimeInSecond) {
        this.processingTimeInSecond = processingTimeInSecond;
    }
}
