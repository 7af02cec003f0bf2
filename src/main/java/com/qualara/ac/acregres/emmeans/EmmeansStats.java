package com.qualara.ac.acregres.emmeans;

import com.qualara.math.MissingValue;

import java.util.ArrayList;

/**
 * One estimated marginal mean, or one pairwise comparison of two, as Marginals computes it: the
 * factor categories it belongs to and its statistics. Marginals fills the fields directly.
 */
public class EmmeansStats {

    /** Levels of the term's factors (one per factor), or the compared category of a pair. */
    ArrayList<Integer> vCategories = new ArrayList<Integer>();
    double mean = MissingValue.getMissing();
    double stdError = MissingValue.getMissing();
    double lowerCI = MissingValue.getMissing();
    double upperCI = MissingValue.getMissing();
    double sig = MissingValue.getMissing();
    double t = MissingValue.getMissing();
    double df = MissingValue.getMissing();

    public EmmeansStats() {
        reset();
    }

    public void reset() {
        vCategories.clear();
        mean = MissingValue.getMissing();
        stdError = MissingValue.getMissing();
        lowerCI = MissingValue.getMissing();
        upperCI = MissingValue.getMissing();
        sig = MissingValue.getMissing();
        t = MissingValue.getMissing();
        df = MissingValue.getMissing();
    }
}
