/*
 * Holds only nested enums for labelling results by strength, significance, unusualness, group
 * level and scale similarity; each enum lists UNKNOWN first, at ordinal 0.
 */
package com.qualara.ac.acmath.output;

public interface DataInterestInsights {
    /**
     * Strength options.
     */
    public enum Insight {
        /**
         * Strength levels follow UNKNOWN in rising order, so ordinal and compareTo rank them from
         * weakest to strongest.
         */
        UNKNOWN,
        VERYWEAK,
        WEAK,
        MODERATE,
        STRONG,
        VERYSTRONG
    }

    /**
     * Significance options.
     */
    public static enum Significance {
        UNKNOWN,
        INSIGNIFICANT,
        SIGNIFICANT
    }

    /**
     * Unusual options.
     */
    public static enum UnusualInsight {
        UNKNOWN,
        NORMAL,
        UNUSUALLOW,
        UNUSUALHIGH,
        UNUSUAL
    }

    /**
     * Group options.
     */
    public static enum GroupInsight {
        UNKNOWN,
        LOW,
        MIDDLE,
        HIGH
    }

    /**
     * Similarity options.
     */
    public static enum SimilarityInsight {
        UNKNOWN,
        DIFFERENTSCALES,
        SIMILARSCALES,
        SAMESCALES
    }
}
