package com.qualara.ac.acmath;

/**
 * The insight categories of data interest measures (Insight, Significance, UnusualInsight,
 * GroupInsight, SimilarityInsight), as declared in
 * {@link com.qualara.ac.acmath.output.DataInterestInsights}; the nested enums are inherited, so
 * DataInterestInsights.Insight here is the same type as there.
 */
public interface DataInterestInsights extends com.qualara.ac.acmath.output.DataInterestInsights {
}
