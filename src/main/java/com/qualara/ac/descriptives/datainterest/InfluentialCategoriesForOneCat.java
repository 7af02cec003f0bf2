package com.qualara.ac.descriptives.datainterest;

import java.util.ArrayList;
import java.util.List;

/**
 * The influential categories of one categorical field whose weight differs most from an equal share (chi-square test of the category against all others), strongest first, with the weighted average and the maximum of their
 * influential scores (interestingness).
 */
public class InfluentialCategoriesForOneCat {

    List<BaseInfluential> influentials = new ArrayList<BaseInfluential>();

    InfluentialCategoriesForOneCat() {
    }

    /**
     * The influential items, strongest first.
     */
    public List<BaseInfluential> getInfluentials() {
        return influentials;
    }

    public int size() {
        return influentials.size();
    }

    @Override
    public int hashCode() {
        return influentials.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        return influentials.equals(((InfluentialCategoriesForOneCat) obj).influentials);
    }

    @Override
    public String toString() {
        return "InfluentialCategoriesForOneCat " + influentials;
    }
}
