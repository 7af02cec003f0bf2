/*
 * Tests forest building blocks directly, without running a job: bootstrap counts drawn from a
 * seed, the best split found from hand-fed records, the stop rule on a two-node tree, and the
 * gmean of a classification evaluation. vars builds a three-variable metadata list whose order
 * fixes the record layout. settings takes the supported parameter defaults plus a maximum depth,
 * and the split and stop tests both use these two helpers.
 */
package com.qualara.ac.srf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ac.acmetadata.MeasureLevel;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableRole;
import com.qualara.ac.acmetadata.encoder.EncoderFactory;
import com.qualara.ac.srf.modelevaluation.ClassificationEvaluationStatistic;
import com.qualara.ac.srf.rule.StopRule;
import com.qualara.ac.srf.settings.SRFSettings;
import com.qualara.ac.srf.settings.SRFSupportedParameters;
import com.qualara.ac.srf.tree.node.RFTreeNode;
import com.qualara.ac.srf.tree.split.SplitRule;
import com.qualara.ac.srf.tree.split.SplitVarSelectResult;
import com.qualara.ac.srf.utils.SRFUtility;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStructParam;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.StringVal;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The rules the forest rests on: bootstrap samples drawn again from a tree's seed, the choice
 * of a node's split, and the stopping rules.
 */
public class SrfRulesTest {

    @Test
    void theBootstrapSampleOfATreeIsDrawnAgainFromItsSeed() {
        // 20000 draws keep the sample mean and the share of zeros within the tolerances asserted
        // below.
        int n = 20000;
        long sum = 0;
        int zeros = 0;
        int differ = 0;
        for (int i = 0; i < n; i++) {
            // The same seed and index must give the same count on every call, which is what lets a
            // tree's sample be drawn again.
            int k = SRFUtility.bootstrapCount(4711, i, 1.0);
            assertEquals(k, SRFUtility.bootstrapCount(4711, i, 1.0));
            if (k != SRFUtility.bootstrapCount(4712, i, 1.0))
                differ++;
            sum += k;
            if (k == 0)
                zeros++;
        }
        // Poisson(1) counts: mean 1, a share e^-1 = 0.368 of the cases out of the bag.
        assertEquals(1.0, sum / (double) n, 0.03);
        assertEquals(Math.exp(-1), zeros / (double) n, 0.015);
        // Two independent Poisson(1) draws agree with probability of about 0.308 (the sum of
        // squared probabilities), so about 69% should differ. The check only asks for more than
        // half.
        assertTrue(differ > n / 2, differ + " counts differ between neighbouring seeds");
    }

    /** Variables: region (nominal, 3 categories), age (binned, 4 bins), buy (target) */
    private static VarList vars() {
        // The order of addVar fixes the record positions used below: region 0, age 1, buy 2.
        VarList vars = new VarList();
        Variable region = new Variable("region", "region", MeasureLevel.Nominal);
        region.setEncoder(EncoderFactory.newCatEncoder(Arrays.<DataVal> asList(new StringVal("A"),
                new StringVal("B"), new StringVal("C"))));
        region.setRole(VariableRole.Input);
        Variable age = new Variable("age", "age", MeasureLevel.Continuous);
        // The cut points 30, 40 and 50 give four bins, coded 0 to 3 in the records.
        age.setEncoder(new com.qualara.ac.acmetadata.encoder.BinningEncoder(new double[] { 30, 40, 50 }));
        age.setRole(VariableRole.Input);
        Variable buy = new Variable("buy", "buy", MeasureLevel.Nominal);
        buy.setEncoder(EncoderFactory.newCatEncoder(Arrays.<DataVal> asList(new StringVal("no"), new StringVal("yes"))));
        buy.setRole(VariableRole.Target);
        vars.addVar(region);
        vars.addVar(age);
        vars.addVar(buy);
        return vars;
    }

    /** The settings with their defaults, the given maximum depth and "buy" as target. */
    private static SRFSettings settings(VarList vars, int maxTreeDepth) {
        // Only maxTreeDepth is given; validate fills in the other supported parameters with their
        // defaults.
        Parameters given = new Parameters(Parameter.makeIntParam("maxTreeDepth", maxTreeDepth));
        return new SRFSettings(ExpectStructParam.validate("srf", SRFSupportedParameters.getSupportedParameters(),
                given), vars);
    }

    @Test
    void aNodeSplitsOnThePredictorThatSeparatesTheTarget() {
        VarList vars = vars();
        SRFSettings s = settings(vars, 10);
        // The int array names the variables the split may use: region and age here, region alone
        // in the nominal case below.
        SplitVarSelectResult split = new SplitVarSelectResult(vars, s, new int[] { 0, 1 });
        // region says nothing about buy; age does: yes from bin 2 on.
        for (int region = 0; region < 3; region++)
            for (int bin = 0; bin < 4; bin++)
                split.updateRecord(new double[] { region, bin, bin >= 2 ? 1 : 0 }, 5, false);
        split.updateFinish(s, vars, null);
        SplitRule rule = split.getBestSplit();
        // Index 1 is age in the order set by vars.
        assertEquals(1, rule.getVariableIndex());
        assertEquals(Arrays.asList(0, 1), rule.getLeft().getCategoricals());
        assertEquals(30, rule.getLeftCaseCount());
        assertTrue(rule.isLeft(1));
        assertFalse(rule.isLeft(2));

        // A nominal predictor groups its categories: B apart from A and C.
        SplitVarSelectResult nominal = new SplitVarSelectResult(vars, s, new int[] { 0 });
        for (int region = 0; region < 3; region++)
            for (int k = 0; k < 10; k++)
                nominal.updateRecord(new double[] { region, 0, region == 1 ? 1 : 0 }, 1, false);
        nominal.updateFinish(s, vars, null);
        List<Integer> left = new ArrayList<Integer>(nominal.getBestSplit().getLeft().getCategoricals());
        // Which side holds B is not fixed, so whichever side has a single category must be [1].
        assertEquals(Arrays.asList(1), left.size() == 1 ? left : nominal.getBestSplit().getRight().getCategoricals());

        // A pure node has nothing to split.
        SplitVarSelectResult pure = new SplitVarSelectResult(vars, s, new int[] { 0, 1 });
        // Both records have buy 1, so the node is pure and no best split is returned.
        pure.updateRecord(new double[] { 0, 0, 1 }, 3, false);
        pure.updateRecord(new double[] { 2, 3, 1 }, 3, false);
        pure.updateFinish(s, vars, null);
        assertNull(pure.getBestSplit());
    }

    @Test
    void growingStopsAtTheMaximumDepthAndWhenNoLeafIsLeft() {
        VarList vars = vars();
        SRFSettings s = settings(vars, 2);
        // The rule splits variable 1 (age) into bin 0 on the left and bins 1 to 3 on the right.
        SplitRule rule = new SplitRule(1, Arrays.asList(0), Arrays.asList(1, 2, 3), 1, 1, 1.0);
        RFTreeNode root = new RFTreeNode();
        root.setNodeID(1);
        RFTreeNode deep = new RFTreeNode();
        deep.setNodeID(4);
        deep.setParent(root);
        root.setLeftChild(deep);
        StopRule stop = new StopRule();
        assertFalse(stop.acceptStop(root, rule, s));
        // deep sits one level below the root. With maxTreeDepth 2, stopping is accepted for it but
        // not for the root under the same rule.
        assertTrue(stop.acceptStop(deep, rule, s));
        // With no rule, the root is not stopped while its child is still open; once the child is
        // marked stopped, it is.
        assertFalse(stop.acceptStop(root, null, s));
        deep.setStop(true);
        assertTrue(stop.acceptStop(root, null, s));
    }

    @Test
    void theGmeanWithoutAClassificationTableIsMissing() {
        ClassificationEvaluationStatistic stat = new ClassificationEvaluationStatistic(2, false);
        stat.update(1, 1, 1, false);
        // Even after one update, a statistic built with these arguments reports the missing value
        // as its gmean.
        assertTrue(MissingValue.isMissing(stat.getGmean()));
    }

    @Test
    void anEmptyStatisticTakesTheCategoriesOfTheTableItMerges() {
        ClassificationEvaluationStatistic part = new ClassificationEvaluationStatistic(2);
        part.update(0, 0, 1, false);
        part.update(1, 1, 1, false);
        ClassificationEvaluationStatistic total = new ClassificationEvaluationStatistic();
        // total starts without categories and takes them from part on merge. part has one correct
        // case for each of classes 0 and 1, so each class recall is 1 and their geometric mean is
        // 1.
        total.merge(part);
        assertEquals(1.0, total.getGmean(), 1e-12);
    }
}
