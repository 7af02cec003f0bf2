package com.qualara.ac.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ac.tree.chaid.parameter.Settings;
import com.qualara.ac.tree.chaid.parameter.type.ChiSquareType;
import com.qualara.ac.tree.chaid.parameter.type.MergingMethod;
import com.qualara.ac.tree.chaid.reducer.merger.NonsignificantCategoryMergerFactory;
import com.qualara.ac.tree.chaid.reducer.merger.math.PValueCalculator;
import com.qualara.ac.tree.chaid.statistics.CatTargetSummaryStatistics;
import com.qualara.ac.tree.chaid.statistics.ContTargetSummaryStatistics;
import com.qualara.ac.tree.chaid.statistics.NodeStatisticsCatTarget;
import com.qualara.ac.tree.chaid.tree.PValue;
import com.qualara.ac.tree.chaid.tree.Predictor;
import com.qualara.ac.tree.chaid.tree.SplitRule;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The rules the CHAID build rests on: the tests of a predictor against the target, the merging
 * of categories that do not differ and its Bonferroni adjustment, and the node stopping rule.
 */
public class ChaidRulesTest {

    /** cells[category][target] as cases: each counted once */
    private static CatTargetSummaryStatistics table(int[][] cells) {
        CatTargetSummaryStatistics s = new CatTargetSummaryStatistics(cells.length, cells[0].length);
        s.prepareProcessData();
        for (int x = 0; x < cells.length; x++)
            for (int y = 0; y < cells[x].length; y++)
                for (int k = 0; k < cells[x][y]; k++)
                    s.processData(x, y, 1.0, y * y);
        s.finalizeDataProcess();
        return s;
    }

    private static Settings settings(boolean exhaustive) {
        Settings s = new Settings();
        s.setCosts(new double[][] { { 0, 1 }, { 1, 0 } });
        s.setMergingMethod(exhaustive ? MergingMethod.exhaustiveChaid : MergingMethod.chaid);
        s.setMinChildCasesABS(1);
        return s;
    }

    @Test
    void pearsonAndLikelihoodRatioTestsAndTheFTestGiveTheTextbookValues() {
        CatTargetSummaryStatistics t = table(new int[][] { { 6, 24 }, { 14, 16 }, { 25, 5 } });
        Settings s = settings(false);
        PValue p = new PValueCalculator(s).calculate(t, true);
        assertEquals(24.266666666666667, p.getStatistic(), 1e-9);
        assertEquals(5.377250718166926e-6, p.getPValue(), 1e-15);
        s.setChiSquareType(ChiSquareType.likelihood);
        PValue lr = new PValueCalculator(s).calculate(t, true);
        assertEquals(26.25327599769152, lr.getStatistic(), 1e-9);
        assertEquals(1.991469003497557e-6, lr.getPValue(), 1e-15);

        // Groups {1,2,3} and {4,5,6}: F = 13.5 on (1, 4) degrees of freedom, p = 0.021312.
        ContTargetSummaryStatistics c = new ContTargetSummaryStatistics(2);
        c.prepareProcessData();
        for (int y = 1; y <= 6; y++)
            c.processData(y <= 3 ? 0 : 1, y, 1.0, y * y);
        c.finalizeDataProcess();
        PValue f = new PValueCalculator(s).calculate(c, true);
        assertEquals(13.5, f.getStatistic(), 1e-9);
        assertEquals(0.02131164, f.getPValue(), 1e-7);
    }

    /** A predictor of a root node whose summary statistics are the table. */
    private static Predictor predictor(int[][] cells) throws Exception {
        Predictor p = new Predictor();
        set(p, "key", new com.qualara.ac.tree.chaid.tree.Key(0, 0));
        set(p, "numberOfCategories", cells.length - 1);
        set(p, "hasMissingValueCategory", false);
        set(p, "summaryStatistics", table(cells));
        return p;
    }

    private static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    private static List<Integer> groups(SplitRule rule) {
        Integer[] sizes = new Integer[rule.getMergedCategoryInfo().size()];
        for (int i = 0; i < sizes.length; i++)
            sizes[i] = rule.getMergedCategoryInfo().get(i).getNumberOfMergedCategories();
        return Arrays.asList(sizes);
    }

    @Test
    void categoriesThatDoNotDifferAreMergedAndTheSplitIsAdjusted() throws Exception {
        // Categories 0 and 1 have the same target distribution, 2 and 3 differ from them.
        int[][] cells = { { 10, 30 }, { 11, 29 }, { 30, 10 }, { 20, 20 } };
        Predictor p = predictor(cells);
        NonsignificantCategoryMergerFactory.createMerger(settings(false), null, p).merge();
        SplitRule rule = p.getSplitRule();
        assertEquals(Arrays.asList(0, 1), rule.getMergedCategoryInfo().get(0).getMergedCategoryIndex());
        assertEquals(3, rule.getMergedCategoryInfo().size());
        // Four categories into three groups: Bonferroni multiplier S(4,3) = 6 on the merged test.
        PValue merged = new PValueCalculator(settings(false)).calculate(table(new int[][] { { 21, 59 }, { 30, 10 },
                { 20, 20 } }), true);
        assertEquals(Math.min(1, 6 * merged.getPValue()), rule.getPValue().getPValue(), 1e-12);

        // Exhaustive CHAID merges on down to one group and keeps the grouping of smallest p-value,
        // the same three groups here (two groups give p 6.7e-6); its multiplier counts the
        // groupings into 2 to 4 groups: S(4,2) + S(4,3) + S(4,4) = 7 + 6 + 1.
        Predictor q = predictor(cells);
        NonsignificantCategoryMergerFactory.createMerger(settings(true), null, q).merge();
        assertEquals(Arrays.asList(2, 1, 1), groups(q.getSplitRule()));
        assertEquals(14 * merged.getPValue(), q.getSplitRule().getPValue().getPValue(), 1e-12);
    }

    @Test
    void aNodeStopsGrowingWhenSmallOrPure() {
        Settings s = settings(false);
        CatTargetSummaryStatistics t = table(new int[][] { { 6, 24 }, { 0, 30 } });
        assertTrue(new NodeStatisticsCatTarget(t, 0, s).canGrowFurther(30));
        assertFalse(new NodeStatisticsCatTarget(t, 0, s).canGrowFurther(31));
        assertFalse(new NodeStatisticsCatTarget(t, 1, s).canGrowFurther(10));
        NodeStatisticsCatTarget all = new NodeStatisticsCatTarget(t, s);
        assertEquals(1.0, all.getAssignment(), 0);
        all.computeRiskEstimation();
        assertEquals(0.1, all.getRiskEstimation(), 1e-12);
    }
}
