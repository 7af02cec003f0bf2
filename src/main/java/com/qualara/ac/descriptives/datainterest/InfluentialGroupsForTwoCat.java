package com.qualara.ac.descriptives.datainterest;

import java.util.ArrayList;
import java.util.List;

/**
 * The influential groups (categories of the first field) whose distribution over the second field differs most from the overall one, strongest first, with the weighted average and the maximum of their
 * influential scores (interestingness).
 */
public class InfluentialGroupsForTwoCat {

    List<BaseInfluential> influentials = new ArrayList<BaseInfluential>();

    InfluentialGroupsForTwoCat() {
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
        return influentials.equals(((InfluentialGroupsForTwoCat) obj).influentials);
    }

    @Override
    public String toString() {
        return "InfluentialGroupsForTwoCat " + influentials;
    }
}
