/*
 * Tests the building blocks of two-step clustering directly, without running a job. Each test
 * calls settings(), which fills the shared varList with x and y (continuous) and color (nominal)
 * and sets the matching index arrays. The tests then build one-record CFEntry points and assert on
 * the Distance values, on the leaf sizes of a CFTree, or on the number of clusters AutoClustering
 * returns. The tree and AutoClustering take varList as it stands after settings(), so settings()
 * must run first in each test.
 */
package com.qualara.ac.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ac.acmetadata.MeasureLevel;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.cluster.twostep.model.CFEntry;
import com.qualara.ac.cluster.twostep.model.CFTree;
import com.qualara.ac.cluster.twostep.model.clustering.AutoClustering;
import com.qualara.ac.cluster.twostep.model.dist.Distance;
import com.qualara.ac.cluster.twostep.settings.TwoStepSettings;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.StringVal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The rules two-step clustering rests on: the log-likelihood distance and tightness of cluster
 * features, the CF tree's absorbing of records within its threshold, and the information
 * criterion choosing the number of clusters.
 */
class TwoStepRulesTest {

    /** x, y continuous and color with categories red and blue. */
    private final VarList varList = new VarList();

    /**
     * Each call runs addVar again on the shared varList, so each test calls it only once; JUnit
     * gives each test its own instance by default.
     */
    private TwoStepSettings settings() {
        varList.addVar(new Variable("x", "x", MeasureLevel.Continuous));
        varList.addVar(new Variable("y", "y", MeasureLevel.Continuous));
        Variable color = new Variable("color", "color", MeasureLevel.Nominal);
        color.setEncoder(new CategoricalEncoder(Arrays.<DataVal>asList(new StringVal("red"), new StringVal("blue"))));
        varList.addVar(color);
        TwoStepSettings settings = new TwoStepSettings(varList);
        // Column positions 0 and 1 are continuous and 2 is categorical, matching the {x, y, color}
        // arrays that point() and the tree records use.
        settings.setContVarIndex(new int[] { 0, 1 });
        settings.setCatVarIndex(new int[] { 2 });
        return settings;
    }

    /**
     * Builds a one-record cluster feature; its value array follows the same {x, y, color} layout
     * as the index arrays from settings().
     */
    private static CFEntry point(TwoStepSettings s, double x, double y, int color) {
        CFEntry e = new CFEntry(s.getContVarIndex(), s.getCatVarIndex(), s.getCatVarCntIndex());
        e.setValue(new double[] { x, y, color }, s.getContVarIndex(), s.getCatVarIndex(), s.getCatVarCntIndex());
        return e;
    }

    @Test
    void logLikelihoodDistanceGrowsWithSpreadAndMixedCategories() {
        TwoStepSettings s = settings();
        Distance d = s.createDistance();
        // A point against an identical point has distance 0, and a single point on its own has
        // tightness 0.
        assertEquals(0, d.getDistance(point(s, 1, 1, 0), point(s, 1, 1, 0)), 1e-12);
        assertEquals(0, d.getTightness(point(s, 1, 1, 0)), 1e-12);
        double near = d.getDistance(point(s, 0, 0, 0), point(s, 0.1, 0, 0));
        double far = d.getDistance(point(s, 0, 0, 0), point(s, 5, 0, 0));
        // The distance must be positive for distinct points and grow with their separation: 0.1
        // apart gives less than 5 apart.
        assertTrue(0 < near && near < far);
        // one more kind of color adds 2 ln 2 (the entropy of two equal halves times two cases)
        assertEquals(2 * Math.log(2), d.getDistance(point(s, 1, 1, 0), point(s, 1, 1, 1)), 1e-12);
        // merged tightness: 0.5 ln(1 + var / deltaK) for x, var 0.0025 and deltaK 0.01
        assertEquals(0.5 * Math.log(1.25), d.getTightness(point(s, 0, 0, 0), point(s, 0.1, 0, 0)), 1e-12);
    }

    @Test
    void treeAbsorbsRecordsWithinItsThreshold() {
        TwoStepSettings s = settings();
        // With threshold 0.2, and with outlier handling and delayed splitting off, all four
        // records must end up in leaf entries.
        s.setInitThreshold(0.2);
        s.setOutlierHandling(false);
        s.setDelayedSplit(false);
        CFTree tree = new CFTree(s, varList);
        // The two records at the origin and the one at 0.1 (all color 0) fall within the threshold
        // and merge into one entry of size 3; the record at (10, 10) with color 1 forms an entry
        // of its own, giving [1, 3].
        for (double[] r : new double[][] { { 0, 0, 0 }, { 0, 0, 0 }, { 0.1, 0, 0 }, { 10, 10, 1 } }) {
            tree.updateForRecord(r);
        }
        List<CFEntry> leaves = tree.getLeafEntries(true);
        long[] sizes = new long[leaves.size()];
        for (int i = 0; i < sizes.length; i++) {
            sizes[i] = leaves.get(i).getN();
        }
        // Sorting makes the check independent of leaf order.
        Arrays.sort(sizes);
        assertEquals("[1, 3]", Arrays.toString(sizes));
    }

    @Test
    void criterionPicksTheNumberOfSeparatedGroups() {
        TwoStepSettings s = settings();
        // Sets the cluster-count limits on the settings, and the same range 2 to 6 is also passed
        // to cluster().
        s.setMinClusterNum(2);
        s.setMaxClusterNum(6);
        List<CFEntry> points = new ArrayList<CFEntry>();
        double[][] centers = { { 0, 0 }, { 10, 0 }, { 5, 10 } };
        for (int g = 0; g < centers.length; g++) {
            for (int i = 0; i < 8; i++) {
                // Each group is 8 points on a circle of radius 0.3 around its center, at angles i
                // = 0 to 7 radians; color follows g % 2 (0, 1, 0), so groups 0 and 2 share a color
                // and must be told apart by position alone.
                points.add(point(s, centers[g][0] + 0.3 * Math.sin(i), centers[g][1] + 0.3 * Math.cos(i), g % 2));
            }
        }
        List<CFEntry> clusters = new AutoClustering(varList, s).cluster(points, 2, 6);
        // Exactly three clusters of 8 each means no group was split and no two groups were merged.
        assertEquals(3, clusters.size());
        for (CFEntry c : clusters) {
            assertEquals(8, c.getN());
        }
    }

    @Test
    void criterionPicksTheNumberOfGroupsWithALowerLimitAboveTwo() {
        // No limits are set on the settings here; the range 3 to 6 comes only from the cluster()
        // call.
        TwoStepSettings s = settings();
        List<CFEntry> points = new ArrayList<CFEntry>();
        // Four centers with colors 0, 1, 0, 1, so both colors are shared by two groups.
        double[][] centers = { { 0, 0 }, { 10, 0 }, { 5, 10 }, { 15, 10 } };
        for (int g = 0; g < centers.length; g++) {
            for (int i = 0; i < 8; i++) {
                points.add(point(s, centers[g][0] + 0.3 * Math.sin(i), centers[g][1] + 0.3 * Math.cos(i), g % 2));
            }
        }
        // the range 3 to 6 must still find the four groups, not fall back to its lower limit
        assertEquals(4, new AutoClustering(varList, s).cluster(points, 3, 6).size());
    }
}
