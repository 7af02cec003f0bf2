package com.qualara.ac.acstem.base;

import com.qualara.math.matrix.DenseSymMatrix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A group of locations whose residuals are alike: every location of the group is linked to
 * another one of it by a spatial correlation at least the similarity threshold.
 */
public class LocationCluster {

    /** indexes of the locations, ascending */
    private final List<Integer> locationIndexes;

    public LocationCluster(List<Integer> locationIndexes) {
        this.locationIndexes = locationIndexes;
    }

    /**
     * Merges the locations linked by a correlation of at least the threshold into clusters.
     * 
     * @param correlation the spatial correlation matrix between locations
     * @param similarityThreshold the smallest correlation that links two locations
     * @param topN the most clusters returned, the largest first
     * @return the clusters of two or more locations, largest first (ties in location order)
     */
    public static List<LocationCluster> mergeLocationCluster(DenseSymMatrix correlation, double similarityThreshold, int topN) {
        int n = correlation.getNRows();
        int[] root = new int[n];
        for (int i = 0; i < n; i++) {
            root[i] = i;
        }
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                if (correlation.getElem(i, j) >= similarityThreshold) {
                    int ri = find(root, i);
                    int rj = find(root, j);
                    root[Math.max(ri, rj)] = Math.min(ri, rj);
                }
            }
        }
        List<List<Integer>> groups = new ArrayList<List<Integer>>();
        List<Integer> roots = new ArrayList<Integer>();
        for (int i = 0; i < n; i++) {
            int r = find(root, i);
            int g = roots.indexOf(r);
            if (g < 0) {
                roots.add(r);
                groups.add(new ArrayList<Integer>());
                g = groups.size() - 1;
            }
            groups.get(g).add(i);
        }
        List<LocationCluster> clusters = new ArrayList<LocationCluster>();
        for (List<Integer> group : groups) {
            if (group.size() > 1) {
                clusters.add(new LocationCluster(group));
            }
        }
        Collections.sort(clusters, new Comparator<LocationCluster>() {
            @Override
            public int compare(LocationCluster a, LocationCluster b) {
                return b.locationIndexes.size() - a.locationIndexes.size();
            }
        });
        return topN > 0 && clusters.size() > topN ? new ArrayList<LocationCluster>(clusters.subList(0, topN)) : clusters;
    }

    private static int find(int[] root, int i) {
        while (root[i] != i) {
            i = root[i];
        }
        return i;
    }

    @Override
    public String toString() {
        return locationIndexes.toString();
    }
}
