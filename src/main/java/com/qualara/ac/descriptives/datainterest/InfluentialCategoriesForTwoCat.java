package com.qualara.ac.descriptives.datainterest;

import java.util.ArrayList;
import java.util.List;

/**
 * The influential cells of the cross table of two categorical fields (a category of each) whose weight differs most from independence, strongest first, with the weighted average and the maximum of their
 * influential scores (interestingness).
 */
public class InfluentialCategoriesForTwoCat {

    List<BaseInfluential> influentials = new ArrayList<BaseInfluential>();

    InfluentialCategoriesForTwoCat() {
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
        return influentials.equals(((InfluentialCategoriesForTwoCat) obj).influentials);
    }

    @Override
    public String toString() {
        return "InfluentialCategoriesForTwoCat " + influentials;
    }
}
